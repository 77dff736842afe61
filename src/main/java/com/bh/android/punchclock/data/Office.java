/*
 * Describes a saved office location and the SQLite table that stores it. TABLE_CREATE and
 * getIndexOfField must list columns in the same order, since the index map gives each column's
 * position in that schema. Instances carry a name, an English name, an address and coordinates,
 * built either through the five-argument constructor or by chaining the setters, each of which
 * returns this.
 */
package com.bh.android.punchclock.data;

import java.util.HashMap;

public class Office {

    public static final String TABLE_NAME = "offices";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_ENGLISH_NAME = "english_name";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";

    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                    + FIELD_NAME + " TEXT ,"
                    + FIELD_ENGLISH_NAME + " TEXT ,"
                    + FIELD_ADDRESS + " TEXT ,"
                    + FIELD_LATITUDE + " REAL ,"
                    + FIELD_LONGITUDE + " REAL  "
                    + ")";

    /**
     * Filled lazily on the first getIndexOfField call rather than in a static block.
     */
    private static final HashMap<String, Integer> FIELDS = new HashMap<>();

    /**
     * Maps a column name to its zero-based position in TABLE_CREATE, e.g. FIELD_LATITUDE gives 4,
     * the fifth column. An unknown name makes get return null, and unboxing it into int throws
     * NullPointerException.
     */
    public static int getIndexOfField(String fildName) {

        // init
        if (FIELDS.size() == 0) {
            FIELDS.put(FIELD_ID, 0);
            FIELDS.put(FIELD_NAME, 1);
            FIELDS.put(FIELD_ENGLISH_NAME, 2);
            FIELDS.put(FIELD_ADDRESS, 3);
            FIELDS.put(FIELD_LATITUDE, 4);
            FIELDS.put(FIELD_LONGITUDE, 5);
        }

        return FIELDS.get(fildName);
    }

    /**
     * Stays -1 until setId assigns the database id.
     */
    public int id = -1;
    public String name;
    public String englishName;
    public String address;
    public double latitude;
    public double longitude;

    public Office() {
    }

    /**
     * Leaves id at -1.
     */
    public Office(String name, String englishName, String address, double latitude, double longitude) {
        this.name = name;
        this.englishName = englishName;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Office setId(int id) {
        this.id = id;
        return this;
    }

    public Office setName(String name) {
        this.name = name;
        return this;
    }


    public Office setEnglishName(String englishName) {
        this.englishName = englishName;
        return this;
    }

    public Office setAddress(String address) {
        this.address = address;
        return this;
    }

    public Office setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public Office setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    @Override
    public String toString() {
        // Returns the name, or null when no name is set.
        return this.name;
    }
}
