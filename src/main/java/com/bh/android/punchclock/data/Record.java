/*
 * Models one punch event and the SQLite table that stores it: when it happened, which office, how
 * far away, and whether that counts as in or out. The time is kept several ways at once, as the
 * text timestamp of epoch milliseconds, a formatted timeString, a Long, a Date and a day-level
 * string. The constructor and both setTime overloads keep these fields consistent with one
 * another. setDistance derives the status from the geofence radius, and setStatus can override it
 * afterwards. getIndexOfField gives column positions that match TABLE_CREATE.
 */
package com.bh.android.punchclock.data;

import com.bh.android.punchclock.Constants;
import com.bh.android.punchclock.MyUtils;

import java.util.Date;
import java.util.HashMap;

public class Record {

    public static final String TABLE_NAME = "myRecords";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_TIME_STRING = "timestring";

    public static final String FIELD_OFFICE_ID = "office_id";
    public static final String FIELD_OFFICE_NAME = "office_name";
    public static final String FIELD_OFFICE_ADDRESS = "office_address";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_DISTANCE = "distance";

    public static final String STATUS_OUT = "OUT";
    public static final String STATUS_IN = "IN";

    /**
     * The timestamp column is TEXT holding epoch milliseconds as digits, which the constructor
     * parses back with Long.parseLong.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + FIELD_TIMESTAMP + " TEXT,"
                    + FIELD_TIME_STRING + " TEXT ,"
                    + FIELD_STATUS + " TEXT ,"
                    + FIELD_OFFICE_ID + " INTEGER ,"
                    + FIELD_OFFICE_ADDRESS + " TEXT ,"
                    + FIELD_OFFICE_NAME + " TEXT ,"
                    + FIELD_DISTANCE + " INTEGER  "
                    + ")";

    /**
     * Filled lazily on the first getIndexOfField call.
     */
    private static final HashMap<String, Integer> FIELDS = new HashMap<>();

    /**
     * Column positions in TABLE_CREATE order, e.g. FIELD_OFFICE_ID gives 3. A name not in the map
     * throws NullPointerException when the null result is unboxed.
     */
    public static int getIndexOfField(String fildName) {

        // init
        if (FIELDS.size() == 0) {
            FIELDS.put(FIELD_TIMESTAMP, 0);
            FIELDS.put(FIELD_TIME_STRING, 1);
            FIELDS.put(FIELD_STATUS, 2);
            FIELDS.put(FIELD_OFFICE_ID, 3);
            FIELDS.put(FIELD_OFFICE_ADDRESS, 4);
            FIELDS.put(FIELD_OFFICE_NAME, 5);
            FIELDS.put(FIELD_DISTANCE, 6);
        }

        return FIELDS.get(fildName);
    }

    public String timestamp;
    public String timeString;
    public String status;

    /**
     * These three fields have no column; they are derived from the timestamp in the constructor or
     * in setTime.
     */
    public Long milliseconds;
    public Date dateTime;
    public String dateTimeString;

    public int officeId;
    public String officeName;
    public String officeAddress;
    public int distance;

    public Record() {
    }

    /**
     * The status must already be set, either by setDistance, setStatus or the constructor, before
     * this or isCheckedIn is called.
     */
    public boolean isCheckedOut() {
        return status.equals(STATUS_OUT);
    }

    public boolean isCheckedIn() {
        return status.equals(STATUS_IN);
    }

    /**
     * The timestamp must be a decimal millisecond count, or parseLong throws
     * NumberFormatException. For example, "1000" gives milliseconds 1000 and a dateTime one second
     * after the epoch. The timeString passed in is stored as given, not recomputed.
     */
    public Record(String timestamp, String timeString, int officeId, String officeName, String officeAddress, String status, int distance) {
        this.timestamp = timestamp;
        this.timeString = timeString;
        this.milliseconds = Long.parseLong(timestamp);
        this.dateTime = new Date(this.milliseconds);
        this.dateTimeString = MyUtils.getTimeStampByFormatYYYYMMDD(this.dateTime);
        this.officeId = officeId;
        this.officeName = officeName;
        this.officeAddress = officeAddress;
        this.distance = distance;
        this.status = status;
    }

    /**
     * Rebuilds the two stored text columns from the same instant, so the timestamp and timeString
     * always agree after a setTime call.
     */
    private void setupTimeInfo(Date time) {
        this.timeString = MyUtils.getTimestampByFormatYYYYMMDDHHMMSS(time);
        this.timestamp =  String.valueOf(time.getTime());
    }

    /**
     * Builds a fresh Date from the millisecond count, then updates all five time fields.
     */
    public Record setTime(long milliseconds) {
        this.milliseconds = milliseconds;
        Date time = new Date();
        time.setTime(milliseconds);
        this.dateTime = time;
        this.dateTimeString = MyUtils.getTimeStampByFormatYYYYMMDD(this.dateTime);
        setupTimeInfo(time);
        return this;
    }

    /**
     * Stores the caller's Date object itself in dateTime instead of a copy.
     */
    public Record setTime(Date time) {
        this.milliseconds = time.getTime();
        this.dateTime = time;
        this.dateTimeString = MyUtils.getTimeStampByFormatYYYYMMDD(this.dateTime);
        setupTimeInfo(time);
        return this;
    }

    public Record setOfficeId(int officeId) {
        this.officeId = officeId;
        return this;
    }

    public Record setOfficeName(String officeName) {
        this.officeName = officeName;
        return this;
    }

    public Record setOfficeAddress(String officeAddress) {
        this.officeAddress = officeAddress;
        return this;
    }

    /**
     * Also sets the status: a distance exactly equal to the radius still counts as IN, and only a
     * larger one counts as OUT.
     */
    public Record setDistance(int distance) {
        this.distance = distance;
        // farther than the geofence radius from the office counts as out
        if (distance > Constants.GEOFENCE_RADIUS_IN_METERS) {
            this.status = STATUS_OUT;
        } else {
            this.status = STATUS_IN;
        }
        return this;
    }

    /**
     * Overrides whatever status setDistance derived, and does not return this, so it cannot be
     * chained.
     */
    public void setStatus(String inOrOut) {
        this.status = inOrOut;
    }

}
