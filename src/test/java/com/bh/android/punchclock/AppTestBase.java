/*
 * Base for Robolectric tests that drive the whole app. Before each test, setUpApp points the app
 * at the Robolectric application, aligns the system clock with real time and resets three static
 * singletons by reflection. It then creates a fresh temporary folder and starts stubs.StubServer
 * on it. The helpers start MainActivity and drain the main looper, and can poll until a condition
 * holds. Others simulate a location fix, read offices from the app database, build Record values,
 * and read drawer state and visible texts.
 */
package com.bh.android.punchclock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bh.android.punchclock.data.Office;
import com.bh.android.punchclock.data.Record;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Runs the app as a user starts it, against the local stand-in server (stubs/). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The Robolectric application, passed wherever the app's singletons need a context.
     */
    protected Application app;
    /**
     * A new temporary folder for each test, handed to StubServer.
     */
    protected File dropbox;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's Time.setToNow reads the looper clock: set it to the real time.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The app's singletons keep the first context: give each test its own.
        for (String name : new String[]{"DataStore.mInstance", "DataBaseHelper.mInstance",
                "dropbox.PicassoClient.sPicasso"}) {
            // Splits each entry at its last dot: "dropbox.PicassoClient.sPicasso" gives class
            // com.bh.android.punchclock.dropbox.PicassoClient and field sPicasso.
            Field f = Class.forName("com.bh.android.punchclock." + name.replaceAll("\\.\\w+$", ""))
                    .getDeclaredField(name.replaceAll(".*\\.", ""));
            f.setAccessible(true);
            // The fields are static, so the target object is null; clearing them makes the next
            // getInstance or init build a fresh instance with this test's application.
            f.set(null, null);
        }
        dropbox = Files.createTempDirectory("dropbox").toFile();
        // Started after the singletons are cleared, so the app's first calls already meet a fresh
        // state.
        stubs.StubServer.start(dropbox);
    }

    protected static void storeAccount(String name, String email) {
        // The name and e-mail travel as intent extras named "displayName" and "email"; whatever
        // account getResult yields is stored as the signed-in account.
        GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn
                .getSignedInAccountFromIntent(new android.content.Intent()
                        .putExtra("displayName", name).putExtra("email", email)).getResult();
        DataStore.getInstance(RuntimeEnvironment.getApplication()).setAccountInfo(account);
    }

    protected MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible; idle then runs
        // whatever those steps posted to the main looper.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c.get();
    }

    protected static void idle() {
        // Runs every task now due on the main looper, but not work still pending on background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: AsyncTask and Volley work on threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Robolectric turns Thread.sleep into a clock step: park for real time instead.
        for (int i = 0; i < 1500; i++) {
            if (condition.getAsBoolean()) return;
            // 1500 rounds of 20 ms give about 30 seconds of real time before the timeout. The
            // condition is checked before each wait, so a condition that already holds returns at
            // once.
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
            idle();
        }
        throw new AssertionError("timed out");
    }

    protected void grantLocation(double lat, double lng) {
        // The permission must be granted, or getLastKnownLocation throws SecurityException in
        // GeoInfoDialogFragment.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The current time makes this fix the newest, so GeoInfoDialogFragment's provider loop
        // picks it.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    protected Office office(int index) {
        DataBaseHelper db = DataBaseHelper.getInstance(app);
        // Ensures the database exists before the offices are read; an index past the list throws
        // IndexOutOfBoundsException.
        db.createDataBase();
        ArrayList<Office> offices = new ArrayList<>();
        db.getOfficeList(offices);
        return offices.get(index);
    }

    protected static Record record(Office office, long millis, int distance) {
        return new Record().setTime(new java.util.Date(millis)).setOfficeId(office.id)
                .setOfficeName(office.name).setOfficeAddress(office.address).setDistance(distance);
    }

    protected static boolean locked(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // True only when the start-side drawer is locked closed.
        return drawer.getDrawerLockMode(android.view.Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the visible TextViews under a view, in order. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped; each non-empty text ends with a newline, in depth-first
        // order from parent to children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
