/*
 * Drives the drawer's share item through the storage permission prompt and checks both answers.
 * Granting leads to a CSV of the stored records in external storage and a chooser that wraps a
 * send Intent whose stream is a content URI; denying leads to an explanatory snackbar and the
 * app's settings page. Both tests go through shareAndAnswer, which seeds an account and two
 * records, asks to share and then replies to the permission request, so each test only checks what
 * follows that reply.
 */
package com.bh.android.punchclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.bh.android.punchclock.data.Office;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Share the records as CSV. */
public class ShareTest extends AppTestBase {
    /**
     * Order matters: shareAndAnswer asserts that the first entry is the permission requested
     * first, and the two-entry grant array it sends back lines up with these entries.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private MainActivity shareAndAnswer(int grant) {
        storeAccount("Ann Lee", "ann@example.com");
        Office office = office(0);
        // The two timestamps lie 30,000,000 ms (8 h 20 min) apart, so the exported CSV holds a
        // header plus two rows.
        DataBaseHelper.getInstance(app).insertNewRecord(record(office, 1500000000000L, 10));
        DataBaseHelper.getInstance(app).insertNewRecord(record(office, 1500030000000L, 900));
        MainActivity activity = startMain();
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_share));
        // Confirms that sharing first asked for storage write access rather than writing straight
        // away.
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Draining the started-activity queue here leaves the later getNextStartedActivity calls
        // seeing only what happens after the answer.
        shadowOf(activity).getNextStartedActivity(); // the permission request
        // Only the granted case makes the shadow app hold the permissions, so the result array and
        // any later permission check agree.
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1001, STORAGE, new int[]{grant, grant});
        return activity;
    }

    @Test
    public void grantedShareWritesTheCsvAndSendsItThroughTheProvider() throws Exception {
        MainActivity activity = shareAndAnswer(PackageManager.PERMISSION_GRANTED);
        // The export location is fixed at the external storage root under myRecords.csv, and the
        // provider URI below must end in the same name.
        File csv = new File(Environment.getExternalStorageDirectory(), "myRecords.csv");
        Intent[] chooser = new Intent[1];
        // The test polls until an activity starts and keeps it in a one-element array, because a
        // lambda cannot assign a local variable.
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);

        // The file is read only after the chooser has started, so the export is expected to be
        // finished by then.
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertEquals("\"timestamp\",\"status\",\"office_name\",\"office_address\"", lines.get(0));
        // Every field is double-quoted; the first data row must be an OUT record at office 0 and
        // the second an IN, which also pins the row order.
        assertTrue(lines.get(1), lines.get(1).contains("\"OUT\",\"" + office(0).name + "\""));
        assertTrue(lines.get(2), lines.get(2).contains("\"IN\""));

        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without the read-grant flag, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI under the app's provider authority is needed because newer Android
        // versions reject file URIs passed to other apps.
        assertEquals("content", uri.getScheme());
        assertEquals("com.bh.android.punchclock.provider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/myRecords.csv"));
    }

    @Test
    public void deniedShareExplainsAndOpensTheAppSettings() {
        MainActivity activity = shareAndAnswer(PackageManager.PERMISSION_DENIED);
        idle();
        // The snackbar's message view is looked up by the support design library's id through the
        // activity's view tree.
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.permission_denied_explanation), snackbar.getText().toString());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is aimed at this app's own package through a package: URI.
        assertEquals("package:com.bh.android.punchclock", settings.getDataString());
    }
}
