package com.bh.android.punchclock;

import android.text.format.DateUtils;

import com.bh.android.punchclock.data.Office;

import java.util.HashMap;

/**
 *  Contains some constants specific for the application
 */
public final class Constants {
    /**
     * Radius around each office location, in meters.
     */
    public static final float GEOFENCE_RADIUS_IN_METERS = 500;

    /**
     * Default offices, keyed by name.
     */
    static final HashMap<String, Office> DEFAULT_OFFICES = new HashMap<String, Office>();
    static {
        // The key only names the entry; createDataBase inserts the values, and HashMap iteration
        // order is unspecified, so rows need not follow this order.
        DEFAULT_OFFICES.put("LeopardMobile",
                new Office("雪豹科技", "Leopard Mobile", "台北市信義區信義路5段7號83樓之1", 25.0339639, 121.5644722));

        DEFAULT_OFFICES.put("YahooTW",
                new Office("香港商雅虎資訊股份有限公司", "Yahoo! Taiwan", "台北市南港區三重路66號14樓", 25.0571105, 121.614302));
    }

    /**
     * Used to set an expiration time for a geofence. After this amount of time Location Services
     * stops tracking the geofence.
     */
    private static final long GEOFENCE_EXPIRATION_IN_HOURS = 24 * 30;

    /**
     * Geofence expiration time in milliseconds.
     */
    static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS =
            GEOFENCE_EXPIRATION_IN_HOURS * DateUtils.HOUR_IN_MILLIS;
}
