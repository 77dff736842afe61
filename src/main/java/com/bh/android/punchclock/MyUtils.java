package com.bh.android.punchclock;

import android.support.design.widget.Snackbar;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats shared by records, reports and backups, and the snackbar helpers.
 */
public class MyUtils {

    /**
     * Day of a record, e.g. "2018/03/04"; records of one day share this string.
     */
    public static String getTimeStampByFormatYYYYMMDD(Date date) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date);
    }

    public static String getTimestampByFormatYYYYMMDDHHMMSS(Date date) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * For file names, e.g. "20180304_050607".
     */
    public static String getTimestampByFormatYYYYMMDDHHMMSSType2(Date date) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
    }

    /**
     * The same time of day on the following day.
     */
    public static Date getFollowingDay(long milliseconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static void showSnackbar(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackbar(View view, int mainTextStringId, int actionStringId,
                                    View.OnClickListener listener) {
        Snackbar.make(view, mainTextStringId, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionStringId, listener).show();
    }
}
