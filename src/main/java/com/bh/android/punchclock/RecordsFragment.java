/*
 * Keeps a list of punch-clock check-in and check-out records and shows the working time worked
 * from them. Records and offices are read from the database on a background task, then swapped
 * into shared lists on the UI thread. The list adapter hides records outside the spinner's office
 * and the saved start and end dates. After each load or new punch, checkWorkingHours walks the
 * records to fill today's running duration and a per-day average. While today has a check-in and
 * no check-out, a Handler redraws that duration once a minute. Date choices and the selected
 * office persist in DataStore between runs.
 */
package com.bh.android.punchclock;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bh.android.punchclock.data.Office;
import com.bh.android.punchclock.data.Record;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RecordsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RecordsFragment extends Fragment {
    /**
     * Gates the verbose Log.v output; Log.w and Log.i calls are not gated by it.
     */
    private final boolean DBG = Config.DBG;
    private final String TAG = "BH_" + getClass().getSimpleName();
    private AdView mAdView;
    private RecordComparator mRecordComparator = null;
    private DataBaseHelper mDataBaseHelper = null;
    private Resources mResources = null;
    /**
     * While true, loadRecords starts no new LoadingTask; showProgressBar sets and clears it
     * together with the swipe spinner.
     */
    private boolean isLoading = false;
    private FragmentManager fragmentManager = null;
    /**
     * Office last saved in DataStore; it is reread on each fab press and each checkWorkingHours
     * call, and picks the spinner's default entry after a load.
     */
    private Office mSelectedOffice = null;
    /**
     * Office chosen in the spinner; it only decides which rows the list shows, not which records
     * count toward today's duration.
     */
    private Office mFilteredOffice = null;
    private DataStore mDataStore = null;
    private Context mContext = null;
    private RecyclerView mRecordRecyclerView = null;
    private Spinner mOfficeSpinner = null;
    /**
     * Shared by the adapter and checkWorkingHours; a new punch goes in at index 0, and the whole
     * list is replaced only in LoadingTask.onPostExecute on the UI thread.
     */
    private final ArrayList<Record> mMyRecordArrayList = new ArrayList<>();
    private final ArrayList<Office> mOfficeArrayList = new ArrayList<>();
    private ArrayAdapter<Office> mOfficesAdpater = null;
    private RecyclerView.Adapter mAdapter = null;
    private Button mStartDateButton = null;
    private Button mEndDateButton = null;
    /**
     * These Time objects are handed to the date buttons' listeners and changed in place by
     * DateListener and the fab, so every holder sees the same bounds.
     */
    private Time mStartTime = null;
    private Time mEndTime = null;
    private Snackbar mySnackbar = null;
    private TextView mTextViewWorkingDuration = null;
    private TextView mTextViewAverageWorkingInfo = null;
    /**
     * Today's check-in found by the last checkWorkingHours run; the minute runnable measures from
     * it.
     */
    private Record mLastCheckInRecord = null;
    private Handler mMessageHandler = null;

    /**
     * True while a minute refresh is scheduled; updateWorkingHours checks it so a second chain of
     * posts is not started.
     */
    private boolean isCountingOnWorkingHours = false;
    /**
     * Redraws today's running total once a minute from the stored check-in. It re-posts itself
     * only while isCountingOnWorkingHours is true; a check-out or detach clears that flag and
     * removes the pending run.
     */
    private final Runnable mCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            if(DBG) Log.v(TAG, "--> CountdownRunnable.");
            updateWorkingHours(mLastCheckInRecord, null);
            if(isCountingOnWorkingHours) {
                mMessageHandler.postDelayed(mCountdownRunnable, DELAY_FOR_COUNTING_WORKING_HOURS);
            }
        }
    };

    /**
     * 60000 ms is one minute, used both for the first post and for each re-post.
     */
    private final int DELAY_FOR_COUNTING_WORKING_HOURS = 60000;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RecordsFragment.
     */
    public static RecordsFragment newInstance(String param1, String param2) {
        // The two strings travel in the arguments Bundle so they are restored with the fragment;
        // onCreate reads them back under the same keys.
        RecordsFragment fragment = new RecordsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(Config.DBG) Log.v(TAG, "onActivityResult: " + resultCode);

        // Only RESULT_OK changes anything; a cancelled or unknown result leaves the list, the
        // database and the totals as they were.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // The extras keys must match the ones the sender puts; ints that are absent read
                // as 0.
                Bundle bundle = data.getExtras();
                Record record = new Record(
                        bundle.getString("timestamp"),
                        bundle.getString("timestring"),
                        bundle.getInt("office_id"),
                        bundle.getString("office_name"),
                        bundle.getString("office_address"),
                        bundle.getString("status"),
                        bundle.getInt("distance"));
                // Stored first, then put at the front of the in-memory list so the new punch is
                // the top row without reloading from the database.
                mDataBaseHelper.insertNewRecord(record);
                mMyRecordArrayList.add(0, record);
                mAdapter.notifyDataSetChanged();

                // A new IN or OUT changes today's duration and may start or stop the minute
                // refresh.
                checkWorkingHours();
                break;
            case Activity.RESULT_CANCELED:
            default:
                break;
        }
    }

    public RecordsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Context, resources and the fragment manager are cached here for the listeners and the
        // adapter to use later.
        mContext = getContext();
        mResources = mContext.getResources();
        fragmentManager = getFragmentManager();

        mDataStore = DataStore.getInstance(mContext);
        mSelectedOffice = mDataStore.getLastSelectedOfficeInfo();
        mFilteredOffice = mSelectedOffice;
        mDataBaseHelper = DataBaseHelper.getInstance(mContext);
        // The database is prepared before any query; onResume's load depends on it.
        mDataBaseHelper.createDataBase();

        // The date bounds must be loaded here, before onCreateView, because the date buttons'
        // listeners take these objects when they are built.
        mStartTime = mDataStore.getLastStartTime();
        mEndTime = mDataStore.getLastEndTime();

        if(mRecordComparator == null) {
            mRecordComparator = new RecordComparator();
        }

        // Created in onCreate, so its posted runnables run on the thread that called onCreate and
        // can touch the views.
        mMessageHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(DBG) Log.v(TAG, "+++ onResume +++" + isLoading);

        // Reloads on every resume, so records changed while the fragment was away are picked up.
        loadRecords();

        if(DBG) Log.v(TAG, "--- onResume ---");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(DBG) Log.v(TAG, "+++ onCreateView +++");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_records, container, false);

        mTextViewWorkingDuration = (TextView) view.findViewById(R.id.text_working_duration);
        mTextViewAverageWorkingInfo = (TextView) view.findViewById(R.id.text_average_working_hours);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reread on each press so an office chosen elsewhere since the last load is
                // honoured; with none saved, only a warning dialog is shown.
                mSelectedOffice = mDataStore.getLastSelectedOfficeInfo();
                if(mSelectedOffice == null) {
                    new AlertDialog.Builder(mContext)
                            .setIcon(R.drawable.ic_warning_black_24px)
                            .setTitle("Please select your office location first.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    GeoInfoDialogFragment geoInfoDialogFragment = new GeoInfoDialogFragment();
                    // Setting this fragment as target lets the dialog hand its punch back to this
                    // fragment.
                    geoInfoDialogFragment.setTargetFragment(RecordsFragment.this, 0);
                    geoInfoDialogFragment.show(fragmentManager.beginTransaction(),
                            "Dialog Fragment");

                    Time today = new Time();
                    today.setToNow();
                    // If the saved end of the date filter is earlier than now, it is moved to the
                    // day after now with MyUtils.getFollowingDay, in place so the end button's
                    // listener sees it, saved and shown on the button, so the end bound is not
                    // left behind the current time when a new record is punched.
                    if(mEndTime.normalize(true) < today.normalize(true)) {
                        Date date = MyUtils.getFollowingDay(today.normalize(true));
                        today.set(date.getTime());
                        mEndTime.set(today);
                        long millis = mEndTime.normalize(true);
                        mDataStore.setLastEndTime(millis);
                        setDate(mEndDateButton, millis);
                    }
                }
            }
        });

        mRecordRecyclerView = (RecyclerView) view.findViewById(R.id.record_list_view);
        mAdapter = new MyAdapter();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false);
        mRecordRecyclerView.setLayoutManager(mLayoutManager);
        mRecordRecyclerView.setAdapter(mAdapter);

        mOfficeSpinner = (Spinner) view.findViewById(R.id.office_menu_selector);
        mOfficesAdpater = new ArrayAdapter<>(mContext,
                // layout for android appearance.
                android.R.layout.simple_spinner_dropdown_item,
                // customized class with data structure
                mOfficeArrayList);
        mOfficeSpinner.setAdapter(mOfficesAdpater);
        // Changing the office only rebinds the rows; the records themselves are not reloaded.
        mOfficeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // getSelectedItem returns the Office object from mOfficeArrayList, so its id and
                // name can be compared with each record.
                mFilteredOffice = (Office)parent.getSelectedItem();
                if(DBG) Log.v(TAG, ">> onItemSelected - " + mFilteredOffice.id + " , " + mFilteredOffice.name);
                mAdapter.notifyDataSetChanged();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mStartDateButton = (Button) view.findViewById(R.id.btn_start_date);
        // The listener gets the Time object itself, so the picker always opens on the bound's
        // current date.
        mStartDateButton.setOnClickListener(new DateClickListener(mStartTime));
        mEndDateButton = (Button) view.findViewById(R.id.btn_end_date);
        mEndDateButton.setOnClickListener(new DateClickListener(mEndTime));

        // normalize(true) fixes the fields and returns milliseconds, ignoring daylight saving,
        // which setDate then formats.
        long millis = mStartTime.normalize(true);
        setDate(mStartDateButton, millis);

        millis = mEndTime.normalize(true);
        setDate(mEndDateButton, millis);

        if(DBG) Log.v(TAG, "--- onCreateView ---");

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // The spinner shows until the first LoadingTask finishes and calls showProgressBar(false).
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setColorSchemeColors(mResources.getColor(R.color.brown_green));
        // A pull to refresh runs the same load as onResume; while a load is running, loadRecords
        // starts no new task.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                        loadRecords();
                    }
                }
        );

        // The banner ad is requested each time the view is built.
        mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        return view;
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Starts at most one load at a time, guarded by isLoading; the results are applied in
     * onPostExecute.
     */
    private void loadRecords() {
        if(DBG) Log.v(TAG, ">> loadRecords");
        if(isLoading == false) {
            new LoadingTask().execute();
        }
    }

    /**
     * Shows today's worked time in whole minutes: from check-in to check-out, or to now if there
     * is no check-out yet. With no check-in it shows zero. Having no check-out starts the minute
     * refresh once; having one stops it.
     */
    private void updateWorkingHours(final Record firstRecordOfIn, final Record firstRecordOfOut) {
        if(DBG) Log.v(TAG, ">> updateWorkingHours:" + isCountingOnWorkingHours);

        // Stays 0 when there is no check-in, which leads to the zero text below.
        Long timeDiff = 0L;
        int workingMinutes = 0;
        if(firstRecordOfIn == null) {
            // -- has no today's check-In Record
        } else {
            if(firstRecordOfOut == null) {
                Time today = new Time();
                today.setToNow();
                // Integer division drops seconds; a check-in at 09:00 with now at 11:05:40 gives
                // 125 minutes.
                timeDiff = (today.normalize(true) - firstRecordOfIn.milliseconds)/1000/60;
                if(DBG) Log.v(TAG, "--> check working hours till now: " + timeDiff);
                if(isCountingOnWorkingHours == false) {
                    isCountingOnWorkingHours = true;
                    if(DBG) Log.v(TAG, ">> Update Working Hours after 60 seconds.");
                    mMessageHandler.postDelayed(mCountdownRunnable, DELAY_FOR_COUNTING_WORKING_HOURS);
                }
            } else {
                timeDiff = (firstRecordOfOut.milliseconds - firstRecordOfIn.milliseconds)/1000/60;
                if(DBG) Log.v(TAG, "--> check working hours to out: " + timeDiff);
                // A check-out for today stops the per-minute refresh, including a pending run.
                isCountingOnWorkingHours = false;
                mMessageHandler.removeCallbacks(mCountdownRunnable);
            }
            workingMinutes = timeDiff.intValue();
        }

        if(DBG) Log.v(TAG, "--> workingMinutes: " + workingMinutes);

        // For 125 minutes this gives 5 minutes and 2 hours; for 59 it gives 59 minutes and 0
        // hours. Hours and minutes are each left out of the text when zero.
        int minutes = workingMinutes % 60;
        int hours = workingMinutes > 59 ? workingMinutes/60 : 0;

        String workingHoursString = "";

        if(hours != 0) {
            workingHoursString += hours + mResources.getString(R.string.hours);
        }

        if(minutes != 0) {
            workingHoursString += minutes + mResources.getString(R.string.minutes);
        }

        // Reached only when both parts are zero, so the text always shows some value.
        if(workingHoursString.length() == 0) {
            workingHoursString = "0" + getString(R.string.hours)
                    + "0" + mResources.getString(R.string.minutes);
        }

        mTextViewWorkingDuration.setText(
                String.format(mResources.getString(R.string.working_hours_info), workingHoursString));
    }

    /**
     * Walks the whole record list once. Along the way it builds the average of per-day spans
     * (earliest check-in to latest check-out) and finds today's check-in and check-out for the
     * saved office. Then it updates both text views. Nothing is computed when no office is saved.
     */
    private void checkWorkingHours() {
        if(DBG) Log.v(TAG, ">> checkWorkingHours ---------------------");

        if(mDataStore != null) {
            mSelectedOffice = mDataStore.getLastSelectedOfficeInfo();
        }

        if(mMyRecordArrayList == null) {
            Log.w(TAG, "--> Thre is no Check-In/Out Records");
        }

        if(mSelectedOffice == null) {
            Log.w(TAG, "--> There is no specified office.");
        }

        if(mMyRecordArrayList != null && mSelectedOffice != null) {
            if(DBG) Log.v(TAG, ">> ");

            // Today's key uses the same yyyyMMdd form as record.dateTimeString, so records are
            // matched to today by plain string compare.
            Date currentTime = Calendar.getInstance().getTime();
            String todayTimeStamp = MyUtils.getTimeStampByFormatYYYYMMDD(currentTime);

            Record todayFirstRecordOfIn = null, todayFirstRecordOfOut = null;
            Record lastRecordOfIn = null, lastRecordOfOut = null;

            int totalWorkingHours = 0, dayCount = 0;
            for(int i = 0; i < mMyRecordArrayList.size(); ++i) {
                Record record = mMyRecordArrayList.get(i);

                Log.v(TAG, "> Check record: " + record.timeString);

                // A record whose date differs from the day being tracked closes that day. Its span
                // is counted only if both an IN and an OUT were seen, and the tracking then
                // restarts from this record.
                if(
                    (lastRecordOfIn != null && false == record.dateTimeString.equalsIgnoreCase(lastRecordOfIn.dateTimeString))
                    ||
                    (lastRecordOfOut != null && false == record.dateTimeString.equalsIgnoreCase(lastRecordOfOut.dateTimeString))
                    ) {
                    if(lastRecordOfIn != null && lastRecordOfOut != null) {
                        if(DBG) Log.v(TAG, "> Ready To Compare:" + lastRecordOfIn.timeString + " - " + lastRecordOfOut.timeString);

                        // Minutes between earliest IN and latest OUT of the closed day; 08:55 to
                        // 18:10 adds 555 to the total.
                        Long millis = (lastRecordOfOut.milliseconds - lastRecordOfIn.milliseconds)/1000/60;
                        totalWorkingHours += millis.intValue();
                        ++dayCount;

                        if(DBG) Log.v(TAG, "> Calculate working hours:" + dayCount + " --> " + millis + " minutes");
                    }

                    lastRecordOfIn = null;
                    lastRecordOfOut = null;
                }

                // The first IN and OUT met for a day seed the trackers, so the compares below
                // always have a record to compare against.
                if(lastRecordOfIn == null && record.isCheckedIn() == true) {
                    lastRecordOfIn = record;
                    if(DBG) Log.v(TAG, "> ---- reset check-in: " + lastRecordOfIn.timeString);
                }

                if(lastRecordOfOut == null && record.isCheckedOut() == true) {
                    lastRecordOfOut = record;
                    if(DBG) Log.v(TAG, "> ---- reset check-out: " + lastRecordOfOut.timeString);
                }

                // Keeps the earliest check-in and the latest check-out of the day whatever order
                // the list holds them in.
                if(record.isCheckedIn() == true
                        && record.milliseconds < lastRecordOfIn.milliseconds) {
                    lastRecordOfIn = record;
                    if(DBG) Log.v(TAG, "> First check-in: " + lastRecordOfIn.timeString);
                }

                if(record.isCheckedOut() == true
                        && record.milliseconds > lastRecordOfOut.milliseconds) {
                    lastRecordOfOut = record;
                    if(DBG) Log.v(TAG, "> Last check-out: " + lastRecordOfOut.timeString);
                }

                if(DBG) Log.v(TAG, "check date: " + todayTimeStamp + " : " + record.dateTimeString);
                // Today's records count only for the saved office, matched by name and address
                // rather than by id.
                if(todayTimeStamp.equalsIgnoreCase(record.dateTimeString) == true
                        && mSelectedOffice.name.equals(record.officeName)
                        && mSelectedOffice.address.equals(record.officeAddress)) {

                    // An OUT is taken only if no today IN or OUT has been met yet in list order;
                    // later OUTs are ignored.
                    if(todayFirstRecordOfIn == null
                            && todayFirstRecordOfOut == null
                            && record.status.equalsIgnoreCase("OUT")) {
                        if(DBG) Log.v(TAG, "firstRecordOfOut = " + record.timeString + " -> " + record.milliseconds);
                        todayFirstRecordOfOut = record;
                    }

                    // Each today IN replaces the previous one, so the IN latest in list order is
                    // kept; it becomes the start of today's duration.
                    if(record.status.equalsIgnoreCase("IN")) {
                        if(DBG) Log.v(TAG, "firstRecordOfIn = " + record.timeString + " -> " + record.milliseconds);
                        todayFirstRecordOfIn = record;
                    }
                }
            }

            // The last (oldest) day is never followed by a different day, so close it here.
            if(lastRecordOfIn != null && lastRecordOfOut != null) {
                totalWorkingHours += (int) ((lastRecordOfOut.milliseconds - lastRecordOfIn.milliseconds)/1000/60);
                ++dayCount;
            }

            // Stored for the minute runnable; it is null when today has no check-in for this
            // office.
            mLastCheckInRecord = todayFirstRecordOfIn;

            // With no complete day, the division is skipped and the average text keeps what it
            // showed before. Integer division drops the remainder, so 555 and 540 average to 547.
            if(dayCount != 0) {
                // -- Update average
                updateAverageWorkingHours(R.id.text_average_working_hours,
                        totalWorkingHours/dayCount);
            }

            updateWorkingHours(todayFirstRecordOfIn, todayFirstRecordOfOut);
        }
    }

    /**
     * Formats a minute count like updateWorkingHours, for example 547 as 9 hours 7 minutes, and
     * writes it to the view named by viewID; any other id writes nothing.
     */
    private void updateAverageWorkingHours(int viewID, int workingMinutes) {
        int minutes = workingMinutes % 60;
        int hours = workingMinutes > 59 ? workingMinutes/60 : 0;

        String workingHoursString = "";

        if(hours != 0) {
            workingHoursString += hours + mResources.getString(R.string.hours);
        }

        if(minutes != 0) {
            workingHoursString += minutes + mResources.getString(R.string.minutes);
        }

        if(workingHoursString.length() == 0) {
            workingHoursString = "0" + getString(R.string.hours)
                    + "0" + mResources.getString(R.string.minutes);
        }

        switch(viewID) {
            case R.id.text_average_working_hours:
                mTextViewAverageWorkingInfo.setText(String.format(
                        mResources.getString(R.string.average_working_hours_info), workingHoursString));
                break;
        }
    }

    /**
     * Matches by id rather than by object, because the reloaded offices are new objects. With no
     * saved office, the first entry is chosen when the list is not empty.
     */
    private void selectDefaultOfficeInSelector(Office selectedOffice) {
        if(DBG) Log.v(TAG, ">> selectDefaultOfficeInSelector");
        if(selectedOffice != null) {
            for(int i = 0; i < mOfficeArrayList.size(); ++i) {
                Office office = mOfficeArrayList.get(i);
                if(DBG) Log.v(TAG, "check: " + selectedOffice.id + " = " + office.id);
                // When the match is found, setSelection moves the spinner there, and its listener
                // then sets the filter office.
                if(selectedOffice.id == office.id && mOfficeSpinner != null) {
                    mOfficeSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            if(mOfficeArrayList.size() > 0) {
                mOfficeSpinner.setSelection(0);
            }
        }
    }

    /**
     * Forwards to mListener when one is set; nothing in this class assigns mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the minute refresh so no runnable runs against a detached fragment.
        mListener = null;
        isCountingOnWorkingHours = false;
        mMessageHandler.removeCallbacks(mCountdownRunnable);
    }

    /**
     * The message argument is not used; only the refresh spinner and isLoading change.
     */
    private void showProgressBar(boolean isShowed, String message) {
        if(isShowed) {
            mSwipeRefreshLayout.setRefreshing(true);
            isLoading = true;
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            isLoading = false;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Loads offices and records off the UI thread. The results are copied into the shared lists
     * only in onPostExecute, so the adapters never see a half-filled list.
     */
    private class LoadingTask extends AsyncTask<Object, Object, Object> {
        private final ArrayList<Office> offices = new ArrayList<>();
        private final ArrayList<Record> records = new ArrayList<>();

        @Override
        protected Object doInBackground(Object... objects) {
            // Both lists are read on the background thread into the task's own lists. The lists
            // that the adapters read are swapped only in onPostExecute, on the UI thread.
            mDataBaseHelper.getOfficeList(offices);
            mDataBaseHelper.getMyRecords(records);

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Clear-then-add keeps the same list objects the adapters hold, so
            // notifyDataSetChanged is enough to show the new data.
            mOfficeArrayList.clear();
            mOfficeArrayList.addAll(offices);
            mMyRecordArrayList.clear();
            mMyRecordArrayList.addAll(records);

            mOfficesAdpater.notifyDataSetChanged();
            // The default office is chosen only after the office adapter knows about the new
            // entries.
            selectDefaultOfficeInSelector(mSelectedOffice);

            mAdapter.notifyDataSetChanged();
            showProgressBar(false, null);

            // Runs after the lists are replaced, so today's totals use the freshly loaded records.
            checkWorkingHours();
        }
    }

    /**
     * Binds every record to a card. Rows that fail the office or date filter are still present,
     * but are hidden and given zero height, so getItemCount always equals the full list size.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View          itemView = null;
            public TextView      labelInTextView = null;
            public TextView      labelOutTextView = null;
            public TextView      timestampTextView = null;
            public TextView      distanceTexView = null;
            public CardView      recordCard = null;

            public ViewHolder(View v) {
                super(v);
                this.itemView = v;

                this.labelInTextView = (TextView) v.findViewById(R.id.record_status_in);
                this.labelOutTextView = (TextView) v.findViewById(R.id.record_status_out);
                this.timestampTextView = (TextView)v.findViewById(R.id.record_timestamp_string);
                this.distanceTexView = (TextView) v.findViewById(R.id.record_distance);

                this.recordCard = (CardView) v.findViewById(R.id.record_card);
            }
        }

        /**
         * The margins are in pixels, from 10 dp at the screen's density; the bottom margin stays
         * 0.
         */
        private float scale = 0.0f;
        private int dpR, dpL, dpT, dpB = 0;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_item_view, parent, false);

            // Rounds dp to px; at density 2.0, 10 * 2.0 + 0.5 gives 20 px.
            scale = getContext().getResources().getDisplayMetrics().density;
            dpR = (int) ((10) * scale + 0.5f);
            dpL = (int) ((10) * scale + 0.5f);
            dpT = (int) ((10) * scale + 0.5f);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The position indexes mMyRecordArrayList directly, so that list must only change on
            // the UI thread and be followed by a notify.
            Record record = mMyRecordArrayList.get(position);
            if(record != null) {
                // Any status other than IN, ignoring case, shows the OUT label; a null status
                // leaves the labels as the recycled view had them.
                if(record.status != null) {
                    if(record.status.equalsIgnoreCase("IN")) {
                        holder.labelInTextView.setVisibility(View.VISIBLE);
                        holder.labelOutTextView.setVisibility(View.GONE);
                    } else {
                        holder.labelInTextView.setVisibility(View.GONE);
                        holder.labelOutTextView.setVisibility(View.VISIBLE);
                    }
                }
                holder.timestampTextView.setText(record.timeString);
                holder.distanceTexView.setText(
                        String.format(mResources.getString(R.string.distance_in_meters), record.distance));
                // With no filter office, the rows keep whatever visibility and size the recycled
                // view had.
                if(mFilteredOffice != null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // A row shows only if the name matches ignoring case, the id matches, and its
                    // time lies within start and end inclusive.
                    if(record.officeName.equalsIgnoreCase(mFilteredOffice.name)
                            && record.officeId == mFilteredOffice.id
                            && record.milliseconds >= mStartTime.normalize(true)
                            && record.milliseconds <= mEndTime.normalize(true)) {
                        holder.itemView.setVisibility(View.VISIBLE);
                        holder.recordCard.setLayoutParams(params);
                        params.setMargins(dpL, dpT, dpR, dpB);
                        if(DBG) Log.v(TAG, "setVISIBLE: " + record.officeId + " , " + record.officeName);
                    } else {
                        // GONE alone still leaves a slot in a RecyclerView row, so the card height
                        // is also set to 0 to collapse it.
                        holder.itemView.setVisibility(View.GONE);
                        params.height = 0;
                        holder.recordCard.setLayoutParams(params);
                        if(DBG) Log.v(TAG, "setGONE: " + record.officeId + " , " + record.officeName);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return mMyRecordArrayList.size();
        }
    }

    /**
     * Shows the date only, with year and short month name, in the device's locale.
     */
    private void setDate(Button view, long millis) {
        int flags = DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_MONTH;
        view.setText(DateUtils.formatDateTime(mContext, millis, flags));
    }

    /**
     * Opens a date picker seeded from one of the shared bounds; the chosen date is applied by
     * DateListener.
     */
    private class DateClickListener implements View.OnClickListener {
        private final Time mTime;

        public DateClickListener(Time time) {
            mTime = time;
        }

        @Override
        public void onClick(View v) {
            new DatePickerDialog(mContext,
                    new DateListener(v), mTime.year, mTime.month, mTime.monthDay).show();
        }
    }

    /**
     * Holds the tapped button so onDateSet can tell whether the start or the end bound was picked.
     */
    private class DateListener implements DatePickerDialog.OnDateSetListener {
        private View mView = null;

        public DateListener(View v) {
            mView = v;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int monthDay) {
            // These are the shared fields themselves, not copies, so the changes below also move
            // the filter bounds and the pickers' next start date.
            Time start = mStartTime;
            Time end = mEndTime;
            long startMillis;
            long endMillis;
            // Changing the start date moves the end date by the same number of days, so the span
            // is kept.
            if (mView == mStartDateButton) {
                // Remember the current distance between start and end date, in days.
                int startMonthDayDuration = Time.getJulianDay(end.toMillis(true), end.gmtoff)
                        - Time.getJulianDay(start.toMillis(true), start.gmtoff);

                // Set the year, month, and day for the start date
                start.year = year;
                // Only the date fields change; the time of day already in the bound is kept.
                start.month = month;
                start.monthDay = monthDay;
                startMillis = start.normalize(true /* ignore isDst */);

                // Update the end date to keep the date duration the same
                end.year = year;
                end.month = month;
                // This can overflow the month, which normalize rolls over; start Jan 10 and end
                // Jan 15 give a span of 5, and picking Mar 30 then sets the end to Apr 4.
                end.monthDay = monthDay + startMonthDayDuration;
                endMillis = end.normalize(true /* ignore isDst */);

            } else {
                // Get the start's time instead of end's so it is consistent.
                startMillis = start.toMillis(true /* ignore isDst */);

                // Update the end date.
                end.year = year;
                end.month = month;
                // The time of day already stored in the end bound is kept.
                end.monthDay = monthDay;

                endMillis = end.normalize(true /* ignore isDst */);
                // An end date before the start is pulled up to the start, so the range is never
                // empty.
                if (end.before(start)) {
                    end.set(start);
                    endMillis = startMillis;
                }
            }

            // Both bounds are shown and saved each time, even when only one changed, so the
            // buttons and DataStore stay matched.
            setDate(mStartDateButton, startMillis);
            mDataStore.setLastStartTime(startMillis);
            setDate(mEndDateButton, endMillis);
            mDataStore.setLastEndTime(endMillis);

            // Refresh adapter
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Orders records by their dateTime values ascending, using that field's own compareTo.
     */
    public class RecordComparator implements Comparator<Record> {
        @Override
        public int compare(Record record1, Record record2) {
            return record1.dateTime.compareTo(record2.dateTime);
        }
    }
}
