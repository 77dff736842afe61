/*
 * Turns geofencing failures into readable strings from resources. The Exception overload unwraps
 * an ApiException to its status code and sends any other exception to the generic message. The int
 * overload maps three GeofenceStatusCodes to their own messages and every other code to the
 * generic one.
 */
package com.bh.android.punchclock;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Geofence error codes mapped to readable messages.
 */
class GeofenceErrorMessages {

    /**
     * Only static helpers; no instances.
     */
    private GeofenceErrorMessages() {
    }

    /**
     * The message for an ApiException's status code; any other exception gets the generic one.
     */
    static String getErrorString(Context context, Exception e) {
        if (e instanceof ApiException) {
            // ApiException carries a GeofenceStatusCodes value, which the int overload maps.
            return getErrorString(context, ((ApiException) e).getStatusCode());
        } else {
            return context.getResources().getString(R.string.unknown_geofence_error);
        }
    }

    /**
     * Any code outside the three cases falls to the generic message, including codes that are not
     * errors at all.
     */
    static String getErrorString(Context context, int errorCode) {
        Resources mResources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }
}
