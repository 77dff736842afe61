/*
 * Covers punching in and out, the records list with its office and date filters, and the
 * working-hours figures on MainActivity's records screen. Tests seed the selected office, the
 * stored date range and records directly in DataStore and the database. They then start the screen
 * with startRecords, which waits until loading ends with the expected row count, and drive the
 * floating button, punch dialog, date pickers or swipe refresh. Time is advanced on Robolectric's
 * main looper: punch moves it a minute before each punch, and some tests idle it further to check
 * that the periodic refresh has stopped.
 */
package com.bh.android.punchclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bh.android.punchclock.data.Office;
import com.bh.android.punchclock.data.Record;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Punch, records list and filter, working hours. */
public class RecordsTest extends AppTestBase {

    @Test
    public void punchWithoutOfficeAsksToSelectOne() {
        storeAccount("Ann Lee", "ann@example.com");
        startMain().findViewById(R.id.fab).performClick();
        idle();
        // With no selected office, the punch button opens a plain dialog; texts gathers all of its
        // text so the prompt can be found.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("Please select your office location first."));
    }

    @Test
    public void punchNearOfficeAddsInAndFartherAddsOutOnTopAndStored() throws Exception {
        // Stores office(0) as the last selected office and returns it.
        Office office = selectOffice();
        MainActivity activity = startRecords(0);
        // A fix exactly at the office gives a distance of 0 m, and the record is an IN.
        grantLocation(office.latitude, office.longitude);
        assertTrue(punch(activity).startsWith(office.name + "\n" + office.address
                + "\nDistance to the office: 0 m\n"));
        assertEquals("IN 0 m", top(activity));
        // 0.01 degree of latitude is about 1.1 km north, so the distance exceeds 500 m and the new
        // record is an OUT.
        grantLocation(office.latitude + 0.01, office.longitude);
        // (?s) lets ".*" cross the dialog's line breaks, leaving only the number after "office: ".
        String far = punch(activity).replaceAll("(?s).*office: (\\d+) m.*", "$1");
        assertTrue(Integer.parseInt(far) > 500);
        assertEquals("OUT " + far + " m", top(activity));
        // the minute refresh that was pending at the check-out does not count on to now
        String hours = text(activity, R.id.text_working_duration);
        // Two minutes of looper time pass without the text changing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(hours, text(activity, R.id.text_working_duration));
        ArrayList<Record> stored = new ArrayList<>();
        DataBaseHelper.getInstance(app).getMyRecords(stored);
        assertEquals(2, stored.size());
        // Stored records come back newest first.
        assertEquals("OUT " + far, stored.get(0).status + " " + stored.get(0).distance);
        assertEquals("IN 0", stored.get(1).status + " " + stored.get(1).distance);
    }

    @Test
    public void punchWithAnOldEndDateMovesTheEndPastNowAndShowsTheRecord() throws Exception {
        Office office = selectOffice();
        DataStore store = DataStore.getInstance(app);
        // The start is ten days ago at midnight and the end five days ago at noon, so a new punch
        // would fall outside the range.
        store.setLastStartTime(ago(10, 0));
        store.setLastEndTime(ago(5, 12));
        MainActivity activity = startRecords(0);
        grantLocation(office.latitude, office.longitude);
        punch(activity);
        // Punching pushes the stored end time past now, which makes the new record visible at the
        // top.
        assertTrue(store.getLastEndTime().toMillis(true) > System.currentTimeMillis());
        assertEquals("IN 0 m", top(activity));
    }

    @Test
    public void leavingWhileCheckedInStopsTheMinuteRefresh() throws Exception {
        // An open check-in a minute old keeps a minute refresh scheduled while the screen is
        // shown.
        insert(record(selectOffice(), System.currentTimeMillis() - 60_000L, 0));
        storeAccount("Ann Lee", "ann@example.com");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> list(c.get()).getAdapter().getItemCount() == 1);
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // After destroy and ten idle minutes, nothing is left scheduled on the main looper, which
        // this call reports as ZERO.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void punchWithoutLocationFixIsDisabled() throws Exception {
        selectOffice();
        View dialog = openPunch(startRecords(0));
        // Without a fix the dialog shows this message instead of a distance, and confirming is
        // disabled.
        assertEquals("The current location is not available.",
                ((TextView) dialog.findViewById(R.id.text_distance)).getText().toString());
        assertFalse(dialog.findViewById(R.id.button_confirm_punch).isEnabled());
    }

    @Test
    public void officeAndDatesFilterTheList() throws Exception {
        Office office = selectOffice();
        // Months are zero-based as in Calendar, so 0 is January; the range runs from day 10 to day
        // 20.
        DataStore.getInstance(app).setLastStartTime(at(2020, 0, 10, 12));
        DataStore.getInstance(app).setLastEndTime(at(2020, 0, 20, 12));
        // Of the four records, only the day-15 one at the selected office is in range. The day-15
        // one at office(1) fails the office filter, and those on days 25 and 9 fail the dates.
        insert(record(office, at(2020, 0, 15, 12), 0), record(office(1), at(2020, 0, 15, 13), 0),
                record(office, at(2020, 0, 25, 12), 0), record(office, at(2020, 0, 9, 12), 0));
        // The adapter still holds all four records: filtering hides rows instead of removing them,
        // and shown() skips the hidden ones.
        MainActivity activity = startRecords(4);
        assertEquals("[2020/01/15 12:00:00]", shown(activity));
        ((Spinner) activity.findViewById(R.id.office_menu_selector)).setSelection(1);
        // Selecting spinner position 1 switches the visible row to the office(1) record.
        assertEquals("[2020/01/15 13:00:00]", shown(activity));
    }

    @Test
    public void startDateKeepsTheSpanInDaysAndEndIsClampedToStart() throws Exception {
        DataStore store = DataStore.getInstance(app);
        // The stored range spans ten days, from day 25 of month 0 to day 4 of month 1.
        store.setLastStartTime(at(2020, 0, 25, 12));
        store.setLastEndTime(at(2020, 1, 4, 12));
        insert(record(selectOffice(), at(2020, 2, 5, 10), 0));
        MainActivity activity = startRecords(1);
        assertEquals("[]", shown(activity));
        pickDate(activity, R.id.btn_start_date, 2020, 1, 25);
        // The start becomes day 25 of month 1 with its hour 12 kept. The end keeps the ten-day
        // span: in leap-year 2020, February 25 plus 10 days is March 6, shown here as month 2 day
        // 6.
        assertEquals(at(2020, 1, 25, 12), store.getLastStartTime().toMillis(true));
        assertEquals(at(2020, 2, 6, 12), store.getLastEndTime().toMillis(true));
        // The record on day 5 of month 2 now falls inside the range.
        assertEquals("[2020/03/05 10:00:00]", shown(activity));
        pickDate(activity, R.id.btn_end_date, 2020, 1, 1);
        // An end picked before the start is clamped to the start, leaving an empty one-instant
        // range.
        assertEquals(at(2020, 1, 25, 12), store.getLastEndTime().toMillis(true));
        assertEquals("[]", shown(activity));
    }

    @Test
    public void swipeRefreshReloadsRecordsInsertedMeanwhile() throws Exception {
        Office office = selectOffice();
        DataStore.getInstance(app).setLastStartTime(at(2020, 0, 1, 0));
        MainActivity activity = startRecords(0);
        insert(record(office, at(2020, 0, 15, 12), 0));
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, just as a swipe gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(
                activity.findViewById(R.id.swipe_refresh))).onRefresh();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        assertEquals("[2020/01/15 12:00:00]", shown(activity));
    }

    @Test
    public void workingHoursTodayRunFromFirstInToLastOutAtTheSelectedOffice() throws Exception {
        Office office = selectOffice();
        // At the selected office, the first IN is at 08:00 and the 1000 m record at 10:00 is the
        // last OUT, giving 2h. The 06:00 record at office(1) and the 09:00 record do not change
        // the result.
        insert(record(office(1), ago(0, 6), 0), record(office, ago(0, 8), 0),
                record(office, ago(0, 9), 0), record(office, ago(0, 10), 1000));
        assertEquals("Working hours today: 2h", text(startRecords(4), R.id.text_working_duration));
    }

    @Test
    public void averageCountsEveryPastDayWithInAndOut() throws Exception {
        Office office = selectOffice();
        // Day 1 gives 9 h (09:00 to 18:00) and day 3 gives 8 h (09:00 to 17:00). Day 2 has no OUT
        // and is skipped, so the average is (9 + 8) / 2 = 8.5 h, shown as 8h30m.
        insert(record(office, ago(1, 9), 0), record(office, ago(1, 18), 1000),
                record(office, ago(2, 9), 0),
                record(office, ago(3, 9), 0), record(office, ago(3, 17), 1000));
        assertEquals("Average working hours: 8h30m",
                text(startRecords(5), R.id.text_average_working_hours));
    }

    private Office selectOffice() {
        DataStore.getInstance(app).setLastSelectedOfficeInfo(office(0));
        return office(0);
    }

    private void insert(Record... records) {
        for (Record r : records) DataBaseHelper.getInstance(app).insertNewRecord(r);
    }

    /** Starts the Records screen and waits until its loading task has shown count records. */
    private MainActivity startRecords(int count) throws InterruptedException {
        storeAccount("Ann Lee", "ann@example.com");
        MainActivity activity = startMain();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // Waits for both the refresh indicator to stop and the row count to match, so assertions
        // never see a half-loaded list.
        waitFor(() -> !swipe.isRefreshing() && list(activity).getAdapter().getItemCount() == count);
        return activity;
    }

    private static View openPunch(MainActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        idle();
        // The punch dialog is the fragment tagged "Dialog Fragment"; its content view holds the
        // distance text and buttons.
        return ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Dialog Fragment")).getView();
    }

    /** Punches a minute later through the dialog and returns what the dialog showed. */
    private static String punch(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        View dialog = openPunch(activity);
        // The dialog text is captured before the confirm click.
        String shown = texts(dialog);
        dialog.findViewById(R.id.button_confirm_punch).performClick();
        idle();
        return shown;
    }

    private static void pickDate(MainActivity activity, int button, int y, int m, int d) {
        activity.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, as Calendar does.
        picker.updateDate(y, m, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.record_list_view);
    }

    /** The first row as shown: "IN|OUT distance", or "" if hidden. */
    private static String top(MainActivity activity) {
        idle();
        return texts(list(activity).findViewHolderForAdapterPosition(0).itemView).trim()
                .replace('\n', ' ').replaceAll(" \\d{4}/\\S+ \\S+", "");
    }

    /** The time strings of the visible rows. */
    private static String shown(MainActivity activity) {
        idle();
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            View row = list(activity).findViewHolderForAdapterPosition(i).itemView;
            // Rows hidden by the filters are skipped, so this lists only what the user sees.
            if (row.isShown()) rows.add(
                    ((TextView) row.findViewById(R.id.record_timestamp_string)).getText().toString());
        }
        return rows.toString();
    }

    private static long at(int year, int month, int day, int hour) {
        // Builds the time in the default time zone with minutes and seconds at zero; month is
        // zero-based.
        return new GregorianCalendar(year, month, day, hour, 0).getTimeInMillis();
    }

    private static long ago(int days, int hour) {
        // Steps back whole calendar days from today and keeps only the date, so ago(0, 8) is today
        // at 08:00 and ago(1, 9) is yesterday at 09:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return at(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour);
    }
}
