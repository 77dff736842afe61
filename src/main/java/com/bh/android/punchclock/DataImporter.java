package com.bh.android.punchclock;

import android.content.Context;
import android.util.Log;

import com.bh.android.punchclock.data.BackupData;
import com.bh.android.punchclock.data.Office;
import com.bh.android.punchclock.data.Record;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Used for import data from a file.
 */
public class DataImporter {
	/** enable or disable message debug */
	private final boolean DBG = Config.DBG;
	/** TAG for message debug */
	private final String TAG = "BH_" + this.getClass().getSimpleName();

	private ArrayList<Office> mOfficeArrayList = new ArrayList<Office>();
	private ArrayList<Record> mMyRecordArrayList = new ArrayList<Record>();
	private BackupData mbackupData = new BackupData();
	private DataStore mDataStore = null;
	private DataBaseHelper mDatabaseHelper = null;
	private Context mContext = null;
	
	public DataImporter(Context context) {
		mContext = context;
        mDataStore = DataStore.getInstance(mContext);
        mDatabaseHelper = DataBaseHelper.getInstance(mContext);
	}

	/**
	 * Import data from the provided file
	 * 
	 * @param inputFile
	 *            File containing data.
	 * 
	 * @see #parseContent(File)
	 */
	public boolean importData(File inputFile) {
		// The database is changed only when parsing succeeded.
		boolean isOK = parseContent(inputFile);
		if (isOK) {
			// Replaces every office and record with the backup contents, not a merge.
			mDatabaseHelper.deleteAllOffices();
			if (DBG) Log.v(TAG, "* import Data - Offices: " + mbackupData.offices.size());
			// Offices whose id is not -1 keep their backup ids, so office_id in the imported
			// records still refers to the same office.
			for (int i = 0; i < mbackupData.offices.size(); i++) {
				mDatabaseHelper.insertOfficeData(mbackupData.offices.get(i));
			}

			mDatabaseHelper.deleteAllMyRecords();
			if (DBG) Log.v(TAG, "* import Data - myRecords: " + mbackupData.records.size());
			for (int i = 0; i < mbackupData.records.size(); i++) {
				mDatabaseHelper.insertNewRecord(mbackupData.records.get(i));
			}
		}
		return isOK;
	}

	/**
	 * Parse JSON formatted object
	 * 
	 * @param inputFile
	 *            A {@link File} containing JSON object
	 * @return Parsing successful or not
	 */
	public boolean parseContent(File inputFile) {
		if (DBG) Log.v(TAG, "==> parseContent in file: " + inputFile.getAbsolutePath());
		boolean isSuccess = true;
		mOfficeArrayList.clear();
		mMyRecordArrayList.clear();
		try {
			Gson gson = new Gson();
			try (JsonReader jsonReader = new JsonReader(new FileReader(inputFile))) {
				mbackupData = gson.fromJson(jsonReader, BackupData.class);
			}

			// an empty file yields no data
			if (mbackupData == null) {
				return false;
			}

			if (DBG) Log.v(TAG, "offices.size() = " + mbackupData.offices.size());
			if (DBG) Log.v(TAG, "myRecords.size() = " + mbackupData.records.size());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
			isSuccess = false;
		}
		return isSuccess;
	}
}
