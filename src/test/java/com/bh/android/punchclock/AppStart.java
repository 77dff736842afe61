package com.bh.android.punchclock;

import android.support.v7.widget.Toolbar;

import org.junit.Test;

/**
 * The app's start (see README): MainActivity in Robolectric with the local stand-in server running,
 * printing what the first screen shows. -Daccount="Name,e-mail" stores an account first, and
 * -Doffice=N selects the N-th office.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        String account = System.getProperty("account", "");
        if (account.contains(",")) {
            storeAccount(account.split(",")[0].trim(), account.split(",")[1].trim());
        }
        if (System.getProperty("office") != null) {
            DataStore.getInstance(app).setLastSelectedOfficeInfo(office(Integer.parseInt(System.getProperty("office"))));
        }
        MainActivity activity = startMain();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("=== Punch Clock ===");
        System.out.println("title:    " + toolbar.getTitle());
        System.out.println("subtitle: " + (toolbar.getSubtitle() == null ? "" : toolbar.getSubtitle()));
        System.out.println("drawer:   " + (locked(activity) ? "locked closed" : "unlocked")
                + "; header: " + text(activity, R.id.account_display_name) + " / " + text(activity, R.id.account_email));
        System.out.println("screen:\n" + texts(activity.findViewById(R.id.fragment)));
    }
}
