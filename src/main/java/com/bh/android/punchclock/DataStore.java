/*
 * Keeps the app's persisted state in the default SharedPreferences: the last chosen office, start
 * and end times, the Google sign-in profile, Dropbox credentials, a geofence flag and the last
 * sync time. Callers reach it through getInstance, which hands out one shared object holding a
 * single reused editor. Every setter chains its puts and ends with apply(), so the change is
 * visible to readers at once and written to disk in the background. Getters treat -1 or null as
 * "never stored" and either fall back to the current time or return null when required fields are
 * missing.
 */
package com.bh.android.punchclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.bh.android.punchclock.data.Account;
import com.bh.android.punchclock.data.Office;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Calendar;
import java.util.Date;

public class DataStore {

    private static final boolean DBG = Config.DBG;
    private final String TAG = "BH_" + getClass().getSimpleName();

    /**
     * Created on the first getInstance call and kept for the life of the process, so the Context
     * passed on that first call is the one held; contexts passed later are ignored.
     */
    private static DataStore mInstance = null;

    private SharedPreferences mSharedPreferences = null;
    /**
     * Obtained once and shared by every setter; each setter finishes with apply(), so its puts do
     * not linger in the editor.
     */
    private SharedPreferences.Editor mPrefEditor = null;

    private final String KEY_LAST_SELECTED_OFFICE_ID = "KEY_LAST_SELECTED_OFFICE_ID";
    private final String KEY_LAST_SELECTED_OFFICE_NAME = "KEY_LAST_SELECTED_OFFICE_NAME";
    private final String KEY_LAST_SELECTED_OFFICE_ENGLISH_NAME = "KEY_LAST_SELECTED_OFFICE_ENGLISH_NAME";
    private final String KEY_LAST_SELECTED_OFFICE_ADDRESS = "KEY_LAST_SELECTED_OFFICE_ADDRESS";
    private final String KEY_LAST_SELECTED_OFFICE_LATITUDE = "KEY_LAST_SELECTED_OFFICE_LATITUDE";
    private final String KEY_LAST_SELECTED_OFFICE_LONGITUDE = "KEY_LAST_SELECTED_OFFICE_LONGITUDE";
    private final String KEY_LAST_START_DATE = "KEY_LAST_START_DATE";
    private final String KEY_LAST_END_DATE = "KEY_LAST_END_DATE";

    private final String KEY_GEOFENCES_ADDED = "GEOFENCES_ADDED_KEY";

    private final String KEY_ACCOUNT_DISPLAY_NAME = "KEY_ACCOUNT_DISPLAY_NAME";
    private final String KEY_ACCOUNT_EMAIL = "KEY_ACCOUNT_EMAIL";
    private final String KEY_ACCOUNT_FAMILY_NAME = "KEY_ACCOUNT_FAMILY_NAME";
    private final String KEY_ACCOUNT_GIVEN_NAME = "KEY_ACCOUNT_GIVEN_NAME";
    private final String KEY_ACCOUNT_ID = "KEY_ACCOUNT_ID";
    private final String KEY_ACCOUNT_ID_TOKEN = "KEY_ACCOUNT_ID_TOKEN";
    private final String KEY_ACCOUNT_PHOTO_URL = "KEY_ACCOUNT_PHOTO_URL";
    private final String KEY_SERVER_AUTH_CODE = "KEY_SERVER_AUTH_CODE";

    private final String KEY_DROPBOX_ACCESS_TOKEN = "KEY_DROPBOX_ACCESS_TOKEN";
    private final String KEY_DROPBOX_UID = "KEY_DROPBOX_UID";

    private final String KEY_LAST_SYNC_TIME = "KEY_LAST_SYNC_TIME";

    private Context mContext = null;

    private DataStore(Context context) {
        mContext = context;

        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        if (mPrefEditor == null) {
            mPrefEditor = mSharedPreferences.edit();
        }
    }

    /**
     * A stored -1 (the default when nothing is stored) means no sync has been recorded. On that
     * first call the current time is written, so later calls return the same instant until
     * setLastSyncTime replaces it. Example: a fresh install read at time T returns T and stores T.
     */
    public Date getLastSyncTime() {
        long millisecond = mSharedPreferences.getLong(KEY_LAST_SYNC_TIME, -1);
        if (millisecond == -1) {
            Date date = Calendar.getInstance().getTime();
            millisecond = date.getTime();
            setLastSyncTime(millisecond);
        }

        Date date = new Date();
        date.setTime(millisecond);
        return date;
    }

    public void setLastSyncTime(long millisecond) {
        mPrefEditor.putLong(KEY_LAST_SYNC_TIME, millisecond).apply();
    }

    public String getDropboxAccessToken() {
        return mSharedPreferences.getString(KEY_DROPBOX_ACCESS_TOKEN, null);
    }

    public void setDropboxAccessToken(String accessToken) {
        mPrefEditor.putString(KEY_DROPBOX_ACCESS_TOKEN, accessToken).apply();
    }

    public String getDropboxUserId() {
        return mSharedPreferences.getString(KEY_DROPBOX_UID, null);
    }

    public void setDropboxUserId(String uid) {
        mPrefEditor.putString(KEY_DROPBOX_UID, uid).apply();
    }

    /**
     * Writing null through putString removes each key, so getAccountInfo then sees a null display
     * name and email and returns null. The photo path key is not touched here.
     */
    public void deleteAccountInfo() {
        mPrefEditor.putString(KEY_ACCOUNT_DISPLAY_NAME, null)
                .putString(KEY_ACCOUNT_EMAIL, null)
                .putString(KEY_ACCOUNT_FAMILY_NAME, null)
                .putString(KEY_ACCOUNT_GIVEN_NAME, null)
                .putString(KEY_ACCOUNT_ID, null)
                .putString(KEY_ACCOUNT_ID_TOKEN, null)
                .putString(KEY_SERVER_AUTH_CODE, null)
                .apply();
    }

    /**
     * The seven profile strings go out in one apply. The photo is stored only as the URI's path
     * component, in a second apply, and only when the account has a photo URL.
     */
    public void setAccountInfo(GoogleSignInAccount googleSignInAccount) {
        mPrefEditor.putString(KEY_ACCOUNT_DISPLAY_NAME, googleSignInAccount.getDisplayName())
                .putString(KEY_ACCOUNT_EMAIL, googleSignInAccount.getEmail())
                .putString(KEY_ACCOUNT_FAMILY_NAME, googleSignInAccount.getFamilyName())
                .putString(KEY_ACCOUNT_GIVEN_NAME, googleSignInAccount.getGivenName())
                .putString(KEY_ACCOUNT_ID, googleSignInAccount.getId())
                .putString(KEY_ACCOUNT_ID_TOKEN, googleSignInAccount.getIdToken())
                .putString(KEY_SERVER_AUTH_CODE, googleSignInAccount.getServerAuthCode())
                .apply();

        if (googleSignInAccount.getPhotoUrl() != null) {
            mPrefEditor.putString(KEY_ACCOUNT_PHOTO_URL, googleSignInAccount.getPhotoUrl().getPath()).apply();
            android.util.Log.v(TAG, ">> setAccountInfo: " + googleSignInAccount.getPhotoUrl().getPath());
        }

        if (DBG) android.util.Log.v(TAG, ">> setAccountInfo for " + googleSignInAccount.getEmail());
    }

    /**
     * Fills an Account from the stored strings, using null for each missing key. An Account is
     * returned only when both display name and email are present; otherwise the result is null, as
     * after deleteAccountInfo or before any sign-in.
     */
    public Account getAccountInfo() {
        Account account = new Account();
        account.setDisplayName(mSharedPreferences.getString(KEY_ACCOUNT_DISPLAY_NAME, null))
            .setEmail(mSharedPreferences.getString(KEY_ACCOUNT_EMAIL, null))
            .setFamilyName(mSharedPreferences.getString(KEY_ACCOUNT_FAMILY_NAME, null))
            .setGivenName(mSharedPreferences.getString(KEY_ACCOUNT_GIVEN_NAME, null))
            .setId(mSharedPreferences.getString(KEY_ACCOUNT_ID, null))
            .setIdToken(mSharedPreferences.getString(KEY_ACCOUNT_ID_TOKEN, null))
            .setPhotoUrl(mSharedPreferences.getString(KEY_ACCOUNT_PHOTO_URL, null))
            .setServerAuthCode(mSharedPreferences.getString(KEY_SERVER_AUTH_CODE, null));

        if (DBG) android.util.Log.v(TAG, ">> getAccountInfo: " + account.displayName + " - " + account.email);

        if (account.displayName == null || account.email == null) {
            account = null;
        }

        return account;
    }

    public boolean isGeofencesAdded() {
        boolean added = mSharedPreferences.getBoolean(KEY_GEOFENCES_ADDED, false);
        if (DBG) android.util.Log.v(TAG, ">> isGeofencesAdded: " + added);
        return added;
    }

    public void setGeofencesAdded(boolean flag) {
        mPrefEditor.putBoolean(KEY_GEOFENCES_ADDED, flag).apply();
    }

    public static DataStore getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DataStore(context);
        }

        return mInstance;
    }

    /**
     * A null office is ignored and leaves the earlier values in place. Latitude and longitude are
     * saved as strings because SharedPreferences has no double type; getLastSelectedOfficeInfo
     * parses them back.
     */
    public void setLastSelectedOfficeInfo(Office office) {
        if (office != null) {
            mPrefEditor.putInt(KEY_LAST_SELECTED_OFFICE_ID, office.id)
                    .putString(KEY_LAST_SELECTED_OFFICE_NAME, office.name)
                    .putString(KEY_LAST_SELECTED_OFFICE_ENGLISH_NAME, office.englishName)
                    .putString(KEY_LAST_SELECTED_OFFICE_ADDRESS, office.address)
                    .putString(KEY_LAST_SELECTED_OFFICE_LATITUDE, String.valueOf(office.latitude))
                    .putString(KEY_LAST_SELECTED_OFFICE_LONGITUDE, String.valueOf(office.longitude))
                    .apply();
        }
    }

    /**
     * Rebuilds the office from the stored keys, with -1 as the id when none is stored. Coordinates
     * are parsed only when present. The result is null unless both an id and a latitude were
     * stored, so nothing saved gives id -1 and null; a missing longitude alone does not cause
     * null.
     */
    public Office getLastSelectedOfficeInfo() {
        Office office = new Office();
        office.setId(mSharedPreferences.getInt(KEY_LAST_SELECTED_OFFICE_ID, -1))
                .setName(mSharedPreferences.getString(KEY_LAST_SELECTED_OFFICE_NAME, null))
                .setEnglishName(mSharedPreferences.getString(KEY_LAST_SELECTED_OFFICE_ENGLISH_NAME, null))
                .setAddress(mSharedPreferences.getString(KEY_LAST_SELECTED_OFFICE_ADDRESS, null));

        String latitude = mSharedPreferences.getString(KEY_LAST_SELECTED_OFFICE_LATITUDE, null);
        if (latitude != null) {
            office.setLatitude(Double.parseDouble(latitude));
        }

        String longitude = mSharedPreferences.getString(KEY_LAST_SELECTED_OFFICE_LONGITUDE, null);
        if (longitude != null) {
            office.setLongitude(Double.parseDouble(longitude));
        }

        if (office.id == -1 || latitude == null) {
            office = null;
        }

        return office;
    }

    public void setLastStartTime(long milliseconds) {
        mPrefEditor.putLong(KEY_LAST_START_DATE, milliseconds).apply();
    }

    /**
     * Stored -1 means no start time was saved, and the result is then the current time. Unlike
     * getLastSyncTime, this fallback is not written back, so each such call returns a new "now".
     */
    public Time getLastStartTime() {
        Time time = new Time();

        long milliseconds = mSharedPreferences.getLong(KEY_LAST_START_DATE, -1);
        if (milliseconds == -1) {
            time.setToNow();
        } else {
            time.set(milliseconds);
        }
        return time;
    }

    public void setLastEndTime(long milliseconds) {
        mPrefEditor.putLong(KEY_LAST_END_DATE, milliseconds).apply();
    }

    /**
     * Same as getLastStartTime but for the end key: a missing value gives the current time and
     * nothing is stored.
     */
    public Time getLastEndTime() {
        Time time = new Time();

        long milliseconds = mSharedPreferences.getLong(KEY_LAST_END_DATE, -1);
        if (milliseconds == -1) {
            time.setToNow();
        } else {
            time.set(milliseconds);
        }
        return time;
    }
}
