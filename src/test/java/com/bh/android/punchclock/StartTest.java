/*
 * Checks what the main screen shows at start, depending on whether an account was stored
 * beforehand, along with drawer switching between records and offices and the ad banner. Each test
 * stores its state first and only then calls startMain, because the checks concern what the
 * activity shows once it starts.
 */
package com.bh.android.punchclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;

/** Start, drawer navigation, ad banner. */
public class StartTest extends AppTestBase {

    @Test
    public void newUserSeesSignInWithLockedDrawer() {
        MainActivity activity = startMain();
        assertTrue(activity.findViewById(R.id.btn_sign_in).isShown());
        assertTrue(locked(activity));
    }

    @Test
    public void storedAccountSeesRecordsWithHeaderAndOffice() {
        storeAccount("Ann Lee", "ann@example.com");
        // The office must be stored before startMain so that the toolbar subtitle reads "Office: "
        // plus its name.
        DataStore.getInstance(app).setLastSelectedOfficeInfo(office(0));
        MainActivity activity = startMain();
        assertFalse(locked(activity));
        assertTrue(activity.findViewById(R.id.record_list_view).isShown());
        assertEquals("Ann Lee", text(activity, R.id.account_display_name));
        assertEquals("ann@example.com", text(activity, R.id.account_email));
        assertEquals("Office: " + office(0).name,
                ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());
    }

    @Test
    public void drawerSwitchesBetweenRecordsAndOffices() {
        storeAccount("Ann Lee", "ann@example.com");
        MainActivity activity = startMain();
        // The drawer handler is called directly with a fake menu item instead of tapping the
        // drawer.
        activity.onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_offices));
        idle();
        assertTrue(activity.findViewById(R.id.officeListView).isShown());
        // Each switch checks both lists, so the two screens replace each other rather than
        // stacking.
        assertFalse(activity.findViewById(R.id.record_list_view).isShown());
        activity.onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_records));
        idle();
        assertTrue(activity.findViewById(R.id.record_list_view).isShown());
        assertFalse(activity.findViewById(R.id.officeListView).isShown());
    }

    @Test
    public void recordsScreenShowsTheAdBanner() {
        storeAccount("Ann Lee", "ann@example.com");
        View ad = startMain().findViewById(R.id.adView);
        assertTrue(ad.isShown());
        // The text "Ad" is set only by AdView.loadAd, so this also shows that the banner was
        // loaded.
        assertEquals("Ad", ((android.widget.TextView) ad).getText().toString());
    }
}
