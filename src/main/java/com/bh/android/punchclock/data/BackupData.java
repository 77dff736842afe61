/*
 * Groups offices and records so Gson writes both into one backup file.
 */
package com.bh.android.punchclock.data;

import java.util.ArrayList;

public class BackupData {
    public ArrayList<Office> offices = new ArrayList<>();
    public ArrayList<Record> records = new ArrayList<>();

}
