/*
 * Handles geofence events on the IntentService worker thread. It decodes the GeofencingEvent from
 * the intent, and when the event reports an error it logs the mapped message and stops. For an
 * enter or exit transition, it joins the request ids of the triggering geofences into one line and
 * posts it with sendNotification. Any other transition type is logged as an error.
 */
package com.bh.android.punchclock;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;

/**
 * Receives the geofence transitions that Location Services delivers through the PendingIntent of
 * OfficesFragment, and notifies the user of entering or leaving the office.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    private final boolean DBG = Config.DBG;
    private final String TAG = "BH_" + getClass().getSimpleName();

    /**
     * Must match between channel creation and the builder below; on Android 8 and later, a
     * notification on an unknown channel is not shown.
     */
    private static final String CHANNEL_ID = "channel_geofence";

    /**
     * IntentService uses this name for its worker thread.
     */
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e(TAG, GeofenceErrorMessages.getErrorString(this, geofencingEvent.getErrorCode()));
            return;
        }

        // Only ENTER and EXIT are handled; a dwell transition falls to the error branch.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // The request ids are the office names.
            ArrayList<String> offices = new ArrayList<>();
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                // Each request id is copied as given when the geofence was registered.
                offices.add(geofence.getRequestId());
            }
            String transition = getString(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                    ? R.string.geofence_transition_entered : R.string.geofence_transition_exited);
            // For example, entering two fences with ids "A" and "B" gives the entered-string
            // resource followed by ": A, B".
            String details = transition + ": " + TextUtils.join(", ", offices);

            sendNotification(details);
            if (DBG) Log.v(TAG, details);
        } else {
            Log.e(TAG, "Invalid geofence transition type: " + geofenceTransition);
        }
    }

    /**
     * Posts a notification that opens MainActivity when tapped.
     */
    private void sendNotification(String notificationDetails) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 (O); creating a channel that already
        // exists with the same values does nothing, so calling this each time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_warning_black_24px)
                .setContentTitle(notificationDetails)
                .setContentText(getString(R.string.geofence_transition_notification_text))
                .setContentIntent(notificationPendingIntent)
                .setAutoCancel(true);

        // The fixed id 0 makes each new notification replace the previous one, so only the latest
        // transition is shown.
        notificationManager.notify(0, builder.build());
    }
}
