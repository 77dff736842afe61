/* Stand-in for Google's MobileAds (stubs/, see README): records that the ads SDK was initialised; no network. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private static final String TAG = "MobileAds";
    private static boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        initialized = true;
        Log.i(TAG, "initialize: " + applicationCode + " (stand-in, initialized=" + initialized + ")");
    }
}
