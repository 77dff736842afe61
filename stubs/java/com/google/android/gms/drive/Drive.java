/* Stand-in for Google's Drive (stubs/, see README): hands out Drive clients that store files under the app's files/drive folder. */
package com.google.android.gms.drive;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Drive {
    private Drive() {
    }

    public static DriveClient getDriveClient(Activity activity, GoogleSignInAccount account) {
        return new DriveClient(activity);
    }

    public static DriveResourceClient getDriveResourceClient(Activity activity,
            GoogleSignInAccount account) {
        return new DriveResourceClient(activity);
    }
}
