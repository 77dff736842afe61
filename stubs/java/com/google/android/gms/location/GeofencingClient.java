/* Stand-in for Google's GeofencingClient (stubs/, see README): keeps geofences per PendingIntent and sends initial transitions from the device's last known location. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<PendingIntent, List<Geofence>> REGISTERED =
            new HashMap<PendingIntent, List<Geofence>>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    /**
     * Checks each geofence once against the newest last-known fix and never again; the real client
     * keeps monitoring and sends later transitions as the device moves.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        Location here = lastKnownLocation();
        if (here == null) {
            return notAvailable();
        }
        synchronized (REGISTERED) {
            List<Geofence> stored = REGISTERED.get(pendingIntent);
            if (stored == null) {
                stored = new ArrayList<Geofence>();
                REGISTERED.put(pendingIntent, stored);
            }
            stored.addAll(request.getGeofences());
        }

        int trigger = request.getInitialTrigger();
        float[] distance = new float[1];
        for (Geofence geofence : request.getGeofences()) {
            if (!(geofence instanceof CircularGeofence)) {
                continue;
            }
            CircularGeofence circle = (CircularGeofence) geofence;
            Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                    circle.getLatitude(), circle.getLongitude(), distance);
            boolean inside = distance[0] <= circle.getRadius();
            int transition = -1;
            // INITIAL_TRIGGER_DWELL is never acted on here, unlike the real client, which sends a
            // dwell event after the loitering delay.
            if (inside && (trigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                transition = Geofence.GEOFENCE_TRANSITION_ENTER;
            } else if (!inside && (trigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                transition = Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            if (transition == -1) {
                continue;
            }
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST,
                    new String[] {circle.getRequestId()});
            fillIn.putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, here);
            try {
                pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                return notAvailable();
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            REGISTERED.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    private static Task<Void> notAvailable() {
        return Tasks.forException(
                new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
    }

    private Location lastKnownLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : lm.getAllProviders()) {
                Location fix = lm.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
