/*
 * Drives the offices screen of MainActivity. openOffices stores an account, selects the offices
 * navigation item and waits for the list. The other helpers lay out the RecyclerView to reach a
 * row, fill and confirm the add-office dialog, read the snackbar, and run the geofence intent
 * service to read the notification it posts. Tests cover the seeded defaults, input validation,
 * geocoding success and failure, selection with geofences, and removal, comparing the rows shown
 * with what the database holds. The activity and list fields are set only by openOffices, so each
 * test that uses them calls it first.
 */
package com.bh.android.punchclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bh.android.punchclock.data.Office;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofenceStatusCodes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** The offices list, adding, selecting (geofences) and removing offices. */
public class OfficesTest extends AppTestBase {
    /**
     * Set by openOffices; null before it runs.
     */
    private MainActivity activity;
    private RecyclerView list;

    private void openOffices() throws InterruptedException {
        storeAccount("Ann Lee", "ann@example.com");
        activity = startMain();
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_offices));
        idle();
        list = activity.findViewById(R.id.officeListView);
        // Rows appear only after loading finishes, so this polls until there is at least one.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
    }

    private View row(int position) {
        // Pending main-thread work runs first so that adapter changes from the last action are
        // applied before layout.
        idle();
        // Forcing a 1000 by 2000 layout makes the RecyclerView create the view holder for the
        // requested position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int removeButton(int position) {
        // Returns a View visibility constant such as VISIBLE or INVISIBLE.
        return row(position).findViewById(R.id.btn_remove_office).getVisibility();
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View openDialog() {
        activity.findViewById(R.id.btn_add_office).performClick();
        idle();
        // The add dialog is the fragment tagged "Dialog Fragment"; its window's decor view holds
        // the input and error fields.
        return ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Dialog Fragment")).getDialog().getWindow().getDecorView();
    }

    private static void confirm(View dialog, String name, String english, String address) {
        ((TextView) dialog.findViewById(R.id.input_office_name)).setText(name);
        ((TextView) dialog.findViewById(R.id.input_office_english_name)).setText(english);
        ((TextView) dialog.findViewById(R.id.input_office_address)).setText(address);
        // Each call retypes all three fields and confirms again, so one dialog can be tried with
        // several inputs in a row.
        dialog.findViewById(R.id.button_confirm_office_add).performClick();
    }

    private ArrayList<Office> stored() {
        ArrayList<Office> offices = new ArrayList<>();
        DataBaseHelper.getInstance(app).getOfficeList(offices);
        return offices;
    }

    private String snackbar() {
        View bar = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return bar == null ? "" : ((TextView) bar).getText().toString();
    }

    private String notifiedTitle() {
        // The next started service is taken to be the geofence transition intent. It is run
        // directly through the intent service, and the first posted notification's title is read.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, started).create().handleIntent();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void firstRunSeedsAndShowsTheDefaultOffices() throws Exception {
        openOffices();
        // A first run stores exactly two default offices.
        assertEquals(2, stored().size());
        assertEquals(2, list.getAdapter().getItemCount());
        Set<String> expected = new HashSet<>(), shown = new HashSet<>();
        for (Office o : Constants.DEFAULT_OFFICES.values()) {
            // Compared as sets because row order is not checked. Each key is name, address and
            // "latitude,longitude", the same form the geolocation field shows.
            expected.add(o.name + "|" + o.address + "|" + o.latitude + "," + o.longitude);
        }
        for (int i = 0; i < 2; i++) {
            View row = row(i);
            shown.add(rowText(row, R.id.office_name) + "|" + rowText(row, R.id.office_address)
                    + "|" + rowText(row, R.id.office_geolocation));
        }
        assertEquals(expected, shown);
    }

    @Test
    public void invalidInputIsRejectedAndAddsNothing() throws Exception {
        openOffices();
        View dialog = openDialog();
        // Blank and whitespace-only input both count as missing, and the confirm button is
        // disabled while errors remain.
        confirm(dialog, "", " ", "");
        assertEquals("required", rowText(dialog, R.id.error_for_input_office_name));
        assertEquals("required", rowText(dialog, R.id.error_for_input_office_english));
        assertEquals("required", rowText(dialog, R.id.error_for_input_office_address));
        assertFalse(dialog.findViewById(R.id.button_confirm_office_add).isEnabled());

        // With all fields filled the name error clears, but this district-only address is rejected
        // with "Please check the address".
        confirm(dialog, "總公司", "HQ", "台北市中正區");
        assertEquals("", rowText(dialog, R.id.error_for_input_office_name));
        assertEquals("Please check the address", rowText(dialog, R.id.error_for_input_office_address));

        // An address that passes validation but does not geocode shows the progress bar while
        // searching. It hides the bar afterwards and adds nothing.
        confirm(dialog, "總公司", "HQ", "台北市某某區不存在路1號");
        View progress = dialog.findViewById(R.id.progressBar_in_searching);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void geocodingFailureHidesTheProgressAndLetsTheUserTryAgain() throws Exception {
        openOffices();
        View dialog = openDialog();
        // The saved port property is restored in the finally block, so later tests reach the stub
        // server again.
        String port = System.getProperty(stubs.StubServer.PORT);
        // Opens a socket on a free port and closes it at once, so geocoding requests sent to that
        // port cannot connect.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty(stubs.StubServer.PORT, String.valueOf(closed.getLocalPort()));
        }
        try {
            confirm(dialog, "博愛大樓", "Boai", "台北市中正區重慶南路一段122號");
            View progress = dialog.findViewById(R.id.progressBar_in_searching);
            waitFor(() -> progress.getVisibility() == View.GONE);
        } finally {
            System.setProperty(stubs.StubServer.PORT, port);
        }
        // After the failed lookup the confirm button is enabled again and the list still holds the
        // two defaults.
        assertTrue(dialog.findViewById(R.id.button_confirm_office_add).isEnabled());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void cancelWhileGeocodingAddsNothing() throws Exception {
        openOffices();
        View dialog = openDialog();
        confirm(dialog, "博愛大樓", "Boai", "台北市中正區重慶南路一段122號");
        // Cancelling while the lookup runs must drop its result; only the office confirmed
        // afterwards is added, for a total of three.
        dialog.findViewById(R.id.button_cancel_office_add).performClick();
        idle();
        confirm(openDialog(), "大安", "Daan", "台北市大安區忠孝東路四段1號");
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // A newly added office is shown at row 0.
        assertEquals("大安", rowText(row(0), R.id.office_name));
        assertEquals(3, stored().size());
    }

    @Test
    public void validOfficeIsStoredShownFirstAndSelectable() throws Exception {
        openOffices();
        confirm(openDialog(), "博愛大樓", "Boai", "台北市中正區重慶南路一段122號");
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("博愛大樓", rowText(row(0), R.id.office_name));
        // The coordinates come from the geocoding lookup for the address, shown as
        // "latitude,longitude".
        assertEquals("25.0400306,121.5119772", rowText(row(0), R.id.office_geolocation));
        ArrayList<Office> stored = stored();
        assertEquals(3, stored.size());
        Office added = stored.stream().filter(o -> o.name.equals("博愛大樓")).findFirst().get();

        // Tapping a row stores that office, with its database id, as the last selected office.
        row(0).performClick();
        idle();
        Office selected = DataStore.getInstance(app).getLastSelectedOfficeInfo();
        assertEquals("博愛大樓", selected.name);
        assertEquals(added.id, selected.id);
    }

    @Test
    public void selectingAnOfficeAddsGeofencesAndNotifiesEnterAndExit() throws Exception {
        // The device is placed at office 0. Selecting it produces an Entered notification, and
        // selecting office 1, where the device is not, produces Exited.
        grantLocation(office(0).latitude, office(0).longitude);
        openOffices();
        String first = rowText(row(0), R.id.office_name), second = rowText(row(1), R.id.office_name);
        row(0).performClick();
        idle();
        assertEquals(first, DataStore.getInstance(app).getLastSelectedOfficeInfo().name);
        assertEquals(first, text(activity, R.id.selected_office_name));
        assertEquals("Geofences added", snackbar());
        // The selected office's remove button is hidden; the other office's button stays visible.
        assertEquals(View.INVISIBLE, removeButton(0));
        assertEquals(View.VISIBLE, removeButton(1));
        assertEquals("Entered: " + first, notifiedTitle());

        row(1).performClick();
        idle();
        assertEquals(View.VISIBLE, removeButton(0));
        assertEquals(View.INVISIBLE, removeButton(1));
        assertEquals("Exited: " + second, notifiedTitle());
    }

    @Test
    public void withoutALocationFixNoGeofenceIsAdded() throws Exception {
        // Location permission is granted but no fix is supplied. No snackbar appears, the fragment
        // logs that the service is unavailable, and no transition service starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        openOffices();
        row(0).performClick();
        idle();
        assertEquals("", snackbar());
        assertTrue(ShadowLog.getLogsForTag("BH_OfficeFragment").stream()
                .anyMatch(l -> "Geofence service is not available now.".equals(l.msg)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void geofenceErrorsMapToMessages() {
        // A known geofence status code maps to its own message; an unknown code and a
        // non-ApiException both fall back to the same unknown-error text.
        assertEquals("Your app has registered too many geofences.", GeofenceErrorMessages.getErrorString(app,
                new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES))));
        assertEquals("Unknown error: the Geofence service is not available now.",
                GeofenceErrorMessages.getErrorString(app, new ApiException(new Status(12345))));
        assertEquals("Unknown error: the Geofence service is not available now.",
                GeofenceErrorMessages.getErrorString(app, new RuntimeException("boom")));
    }

    @Test
    public void removeButtonDeletesTheOfficeFromDatabaseAndList() throws Exception {
        openOffices();
        // The name in row 1 is kept to check that the remaining office moves up to row 0 after row
        // 0 is removed.
        String kept = rowText(row(1), R.id.office_name);
        row(0).findViewById(R.id.btn_remove_office).performClick();
        idle();
        ArrayList<Office> stored = stored();
        assertEquals(1, stored.size());
        assertEquals(kept, stored.get(0).name);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(kept, rowText(row(0), R.id.office_name));
    }
}
