/*
 * Keeps the app's SQLite database of offices and punch records behind one shared instance obtained
 * through getInstance. The tables are not built in onCreate; instead createDataBase checks whether
 * the database file can be opened and, if not, creates the offices and myRecords tables and seeds
 * offices from Constants.DEFAULT_OFFICES, so it has to run before any query or insert. Each read,
 * insert or delete method opens the database, does one job and closes it on its normal path. The
 * two getters fill a list the caller supplies rather than returning a new one.
 */
package com.bh.android.punchclock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bh.android.punchclock.data.Office;
import com.bh.android.punchclock.data.Record;

import java.io.File;
import java.util.ArrayList;

class DataBaseHelper extends SQLiteOpenHelper {
	private final boolean DBG = Config.DBG;
	private final String TAG = "BH_" + "DataBaseHelper";
	// Database version
	private static final int DATABASE_VERSION = 1;
	/**
	 * database file name
	 */
	private static final String DATABASE_NAME = "punchclock.db";
	// Context of caller 
	private Context mContext = null;
	// path to database file.
	private String mDatabaseFilePath = null;
	
    static private DataBaseHelper mInstance = null;
    
    /**
     * singleton init with {@link Context} class.
     */
    static public DataBaseHelper getInstance(Context context) {
        // Created on the first call only; later calls return the same object and ignore their
        // context argument.
        if(mInstance == null) {
        	mInstance = new DataBaseHelper(context);
        }
        return mInstance;
    }

	private DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		// Absolute path of punchclock.db in the app's database directory, used by checkDataBase
		// and getDatabaseFile.
		mDatabaseFilePath = mContext.getDatabasePath(DATABASE_NAME).toString();
		if (DBG) Log.v(TAG, "RecordDBHelper: Contructor: " + mDatabaseFilePath);
	}
	
	public File getDatabaseFile() {
		return new File(mDatabaseFilePath);
	}
	
	public String getDatabaseFilePath() {
		return mDatabaseFilePath;
	}
	
	/**
	 * Looks the name up in sqlite_master, where any matching row means the table exists; a null
	 * name returns false without querying.
	 */
	private boolean isTableExists(SQLiteDatabase db,
			String tableName) {
		if (tableName == null) {
			return false;
		}
		boolean isTableExists = false;
		String cSql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
		Cursor cursor = db.rawQuery(cSql, new String[] { tableName });
		if (cursor != null) {
			if (0 < cursor.getCount()) {
				cursor.close();
				isTableExists = true;
			} else {
				cursor.close();
			}
		}
		return isTableExists;
	}
	
	/**
	 * chek database exist or not.
	 */
	private boolean checkDataBase() {
		if (DBG) Log.v(TAG, "checkDatabase (" + mDatabaseFilePath);
		SQLiteDatabase checkDB = null;
		try {
			// Opening read-only throws SQLiteException when the file is absent, leaving checkDB
			// null; an opened handle is closed at once, so the result only reports whether the
			// file could be opened.
			checkDB = SQLiteDatabase.openDatabase(mDatabaseFilePath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			Log.w(TAG, "database does't exist yet. (" + e.toString());
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB == null ? false : true;
	}
	
	public void createDataBase() {
		boolean dbExist = checkDataBase();
		if (DBG) Log.v(TAG, ">> createDataBase - dbExist:" + dbExist);
		if (dbExist) {
			if (DBG) Log.v(TAG, "Database is exist");
		} else {
			if (DBG) Log.v(TAG, "Database is not exist");
			// getReadableDatabase creates the file through SQLiteOpenHelper when it is missing,
			// but onCreate does nothing, so the tables are created here.
			SQLiteDatabase db = this.getReadableDatabase();

			// id is AUTOINCREMENT, so the database assigns it whenever insertOfficeData leaves the
			// id out.
			db.execSQL("CREATE TABLE offices (id INTEGER PRIMARY KEY AUTOINCREMENT ,"
					+ "name TEXT ,"
					+ "english_name TEXT ,"
					+ "address TEXT ,"
					+ "latitude REAL ,"
					+ "longitude REAL" + "  " + ")");

			// No key column; the office name and address are stored as copies next to office_id,
			// so a record keeps them even if the office row later changes or is deleted.
			db.execSQL("CREATE TABLE myRecords (timestamp TEXT,"
					+ "timestring TEXT ,"
					+ "status TEXT ,"
					+ "office_id INTEGER ,"
					+ "office_address TEXT ,"
					+ "office_name TEXT ,"
					+ "distance INTEGER" + "  " + ")");
			// Closed before seeding because insertOfficeData opens and closes its own handle for
			// each office.
			db.close();

			// HashMap iteration decides the order in which the default offices are inserted.
			for (Object key : Constants.DEFAULT_OFFICES.keySet()) {
				Office office = Constants.DEFAULT_OFFICES.get(key);
				insertOfficeData(office);
			}
		}
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (DBG) Log.v(TAG, "onCreate");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (DBG) Log.v(TAG, "onUpgrade");
	}
	
	public void getMyRecords(ArrayList<Record> recordArrayList) {
		if (DBG) Log.v(TAG, "+++ getMyRecords +++");
		Cursor c = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			// All columns ordered by the timestamp text, descending; a query error returns early
			// and leaves the list untouched.
			c = db.query("myRecords", null, null, null, null, null, "timestamp DESC");
		} catch (SQLiteException e) {
			return;
		}
		// The loop reads exactly getCount rows, advancing after each one, and looks up column
		// positions through Record.getIndexOfField.
		int totalItem = c.getCount();
		c.moveToFirst();
		Record record = null;
		for (int i = 0; i < totalItem; i++) {
			if (DBG) Log.v(TAG, "Get item " + i + "/" + totalItem + ": ");
			if (DBG) Log.v(TAG, "Index Of FIELD_ID: " + Office.getIndexOfField("id"));
			record = new Record(c.getString(Record.getIndexOfField("timestamp")),
					c.getString(Record.getIndexOfField("timestring")),
					c.getInt(Record.getIndexOfField("office_id")),
					c.getString(Record.getIndexOfField("office_name")),
					c.getString(Record.getIndexOfField("office_address")),
					c.getString(Record.getIndexOfField("status")),
					c.getInt(Record.getIndexOfField("distance")));
			// Appends without clearing, so calling twice with the same list duplicates every
			// record.
			recordArrayList.add(record);
			c.moveToNext();
		}
		db.close();
		if(c != null){
			c.close();
		}
		if (DBG) Log.v(TAG, "--- getMyRecords ---" + recordArrayList.size());
	}

	public void getOfficeList(ArrayList<Office> officeArrayList) {
		if (DBG) Log.v(TAG, "+++ getOfficeList +++");
		Cursor c = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			// With no orderBy, row order is left to SQLite.
			c = db.query("offices", null, null, null, null, null, null);
		} catch (SQLiteException e) {
			return;
		}
		int totalItem = c.getCount();
		c.moveToFirst();
		Office office = null;
		for (int i = 0; i < totalItem; i++) {
			if (DBG) Log.v(TAG, "Get item " + i + "/" + totalItem + ": ");
			if (DBG) Log.v(TAG, "Index Of FIELD_ID: " + Office.getIndexOfField("id"));
			office = new Office();
			// Each row becomes a new Office built through chained setters, with column positions
			// from Office.getIndexOfField.
			office.setId(c.getInt(Office.getIndexOfField("id")))
			.setName(c.getString(Office.getIndexOfField("name")))
			.setEnglishName(c.getString(Office.getIndexOfField("english_name")))
			.setAddress(c.getString(Office.getIndexOfField("address")))
			.setLatitude(c.getDouble(Office.getIndexOfField("latitude")))
			.setLongitude(c.getDouble(Office.getIndexOfField("longitude")));
			officeArrayList.add(office);
			c.moveToNext();
		}
		db.close();
		if(c != null){
			c.close();
		}
		if (DBG) Log.v(TAG, "--- getOfficeList ---" + officeArrayList.size());
	}
	
	public void deleteAllOffices() {
		SQLiteDatabase db = getWritableDatabase();
		// Removes every row but keeps the table, and SQLite's AUTOINCREMENT counter is not reset,
		// so later assigned ids continue past the old ones.
		db.execSQL("delete from offices");
		db.close();
	}

	public void deleteAllMyRecords() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from myRecords");
		db.close();
	}

	public void deleteOfficeData(Office o) {
		// Matches on id only; an Office whose id is in no row deletes nothing.
		SQLiteDatabase db = getReadableDatabase();
		String table = "offices";
		String whereClause = "id = ?";
		String[] whereArgs = { String.valueOf(o.id) };
		db.delete(table, whereClause, whereArgs);
		db.close();
	}

	/**
	 * Also used by DataImporter.importData, which first empties offices, so restored explicit ids
	 * do not collide with old rows.
	 */
	public long insertOfficeData(Office o) {
		SQLiteDatabase db = getReadableDatabase();
		ContentValues cv = new ContentValues();
		String table = "offices";
		// -1 means no id yet; let the database assign one
		if (o.id != -1) {
			cv.put("id", o.id);
		}
		cv.put("name", o.name);
		cv.put("english_name", o.englishName);
		cv.put("address", o.address);
		cv.put("latitude", o.latitude);
		cv.put("longitude", o.longitude);
		// The new row id, which is the office id; a duplicate explicit id makes the insert fail
		// and return -1.
		long row = db.insert(table, null, cv);
		db.close();
		return row;
	}
	
	public void insertNewRecord(Record r) {
		if (DBG) Log.v(TAG, "+++ insertNewRecord +++ distance:" + r.distance);
		// The table has no key, so inserting the same record twice stores two identical rows.
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		String table = "myRecords";
		cv.put("timestamp", r.timestamp);
		cv.put("status", r.status);
		cv.put("office_id", r.officeId);
		cv.put("office_name", r.officeName);
		cv.put("office_address", r.officeAddress);
		cv.put("distance", r.distance);
		cv.put("timestring", r.timeString);
		// The new row id, or -1 on failure, is only logged, so the caller cannot tell that an
		// insert failed.
		long row = db.insert(table, null, cv);
		if (DBG) Log.v(TAG, "--- insertNewRecord ---" + row);
		db.close();
	}
}
