/*
 * Exercises sign-in and log-out on the main screen. signIn clicks the button, checks that the
 * sign-in Intent was started for a result, and feeds back a result code plus extras that
 * GoogleSignIn turns into an account. A successful result with an email stores the account and
 * unlocks the records screen. A cancelled or email-less result leaves the sign-in screen with
 * nothing stored, and logging out clears the stored account so that a fresh start shows sign-in
 * again.
 */
package com.bh.android.punchclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Sign in, log out. */
public class SignInTest extends AppTestBase {

    /** Taps the sign-in button and answers Google's page with the given result. */
    private static void signIn(MainActivity activity, int resultCode, Intent result) {
        activity.findViewById(R.id.btn_sign_in).performClick();
        // getNextStartedActivityForResult also removes the entry, so each signIn call sees its own
        // launch.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(activity).receiveResult(signIn, resultCode, result);
        idle();
    }

    @Test
    public void signInStoresTheAccountAndShowsRecords() {
        MainActivity activity = startMain();
        signIn(activity, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ann Lee")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "ann@example.com"));
        assertFalse(locked(activity));
        assertTrue(activity.findViewById(R.id.record_list_view).isShown());
        assertFalse(activity.findViewById(R.id.btn_sign_in).isShown());
        assertEquals("Ann Lee", text(activity, R.id.account_display_name));
        assertEquals("ann@example.com", DataStore.getInstance(app).getAccountInfo().email);
    }

    @Test
    public void cancelledOrEmailLessSignInStaysOnSignIn() {
        MainActivity activity = startMain();
        // A null result Intent is allowed, since getSignedInAccountFromIntent returns the
        // cancelled status before reading any extras.
        signIn(activity, Activity.RESULT_CANCELED, null);
        // RESULT_OK alone is not enough: with no email extra, getSignedInAccountFromIntent still
        // fails as cancelled.
        signIn(activity, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ann"));
        assertTrue(activity.findViewById(R.id.btn_sign_in).isShown());
        assertTrue(locked(activity));
        assertNull(DataStore.getInstance(app).getAccountInfo());
    }

    @Test
    public void logOutReturnsToSignInAndStaysThereOnRestart() {
        storeAccount("Ann Lee", "ann@example.com");
        MainActivity activity = startMain();
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_log_out));
        idle();
        assertTrue(activity.findViewById(R.id.btn_sign_in).isShown());
        assertFalse(activity.findViewById(R.id.record_list_view).isShown());
        assertTrue(locked(activity));
        // "---" is what the drawer header shows once no account is stored.
        assertEquals("---", text(activity, R.id.account_email));
        assertNull(DataStore.getInstance(app).getAccountInfo());

        // A second start proves that the log-out was saved, not just applied to the running
        // activity's views.
        MainActivity restarted = startMain();
        assertTrue(restarted.findViewById(R.id.btn_sign_in).isShown());
        assertTrue(locked(restarted));
    }
}
