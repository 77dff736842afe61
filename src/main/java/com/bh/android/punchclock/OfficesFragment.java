package com.bh.android.punchclock;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bh.android.punchclock.data.Office;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class OfficesFragment extends Fragment {
    private final boolean DBG = Config.DBG;
    private final String TAG = "BH_OfficeFragment";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    // Dependency
    private DataBaseHelper mDatabaseHelper = null;
    private Context mContext = null;
    private GeofencingClient mGeofencingClient;

    /**
     * The adapter reads this list directly, so every change must be followed by a notify call on
     * myAdapter.
     */
    private final ArrayList<Office> mOffices = new ArrayList<>();
    private Snackbar mySnackbar = null;
    private RecyclerView mOfficeListView = null;
    private DataStore mDataStore = null;
    private ArrayList<Geofence> mGeofenceList;
    private PendingIntent mGeofencePendingIntent;
    private MyGeofenceAddedListener mMyGeofenceAddedListener = null;
    private MyGeofenceRemovedListener mMyGeofenceRemovedListener = null;
    private Resources mResources = null;

    private MyAdapter myAdapter = null;
    private TextView selectedOfficeNameView = null;
    private TextView selectedOfficeNameAddressView = null;
    private View mContainerVew = null;

    private FragmentManager fragmentManager = null;
    private Office mCurrentSelectedOffice = null;

    private enum PendingGeofenceTask {ADD, REMOVE, NONE}

    private PendingGeofenceTask mPendingGeofenceTask = PendingGeofenceTask.NONE;

    class MyGeofenceAddedListener implements OnCompleteListener {
        @Override
        public void onComplete(@NonNull Task task) {
            if (DBG) Log.v(TAG, ">> onComplete in MyGeofenceAddedListener");

            // Reset on both success and failure, so a failed add is not retried on the next resume
            // or permission grant.
            mPendingGeofenceTask = PendingGeofenceTask.NONE;
            if (task.isSuccessful()) {
                if (DBG) Log.v(TAG, ">> task is Successful");

                int messageId = R.string.geofences_added;
                MyUtils.showSnackbar(mContainerVew, mContext.getString(messageId));
            } else {
                Log.w(TAG, ">> task is not Successful");
                // Get the status code for the error and log it using a user-friendly message.
                String errorMessage = GeofenceErrorMessages.getErrorString(mContext, task.getException());
                Log.w(TAG, errorMessage);
            }
        }
    }

    class MyGeofenceRemovedListener implements OnCompleteListener {
        @Override
        public void onComplete(@NonNull Task task) {
            if (DBG) Log.v(TAG, ">> onComplete in MyGeofenceRemovedListener");

            // As with the add listener, any completion clears the pending task.
            mPendingGeofenceTask = PendingGeofenceTask.NONE;
            if (task.isSuccessful()) {
                if (DBG) Log.v(TAG, ">> task is Successful to remove geofence");
            } else {
                // Get the status code for the error and log it using a user-friendly message.
                if (DBG) Log.w(TAG, ">> task is not Successful");
                String errorMessage = GeofenceErrorMessages.getErrorString(mContext, task.getException());
                if (DBG) Log.w(TAG, errorMessage);
            }
        }
    }

    public OfficesFragment() {
        if (DBG) Log.v(TAG, ">> contructor!!");
    }

    public static OfficesFragment newInstance(String param1, String param2) {
        OfficesFragment fragment = new OfficesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateGeofencesAdded(boolean added) {
        if (DBG) Log.v(TAG, ">> updateGeofencesAdded: " + added);

        // Persisted through DataStore, so the flag outlives this fragment.
        mDataStore.setGeofencesAdded(added);
    }

    private boolean getGeofencesAdded() {
        if (DBG) Log.v(TAG, ">> getGeofencesAdded");

        return mDataStore.isGeofencesAdded();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DBG) Log.v(TAG, "+++ onStart +++");

        if (DBG) Log.v(TAG, "--- onStart ---");
    }

    /**
     * Handles the Add Geofences button.
     * Adds the geofences if the permission is granted, otherwise requests it and keeps the task pending.
     */
    private void addGeofencesButtonHandler() {
        if (DBG) Log.v(TAG, ">> addGeofencesButtonHandler");

        if (!checkPermissions()) {
            // Remembered so that onResume or the permission callback can run the add once the
            // permission is granted.
            mPendingGeofenceTask = PendingGeofenceTask.ADD;
            requestPermissions();
        } else {
            addGeofences();
        }
    }

    private void removeGeofencesButtonHandler() {
        if (DBG) Log.v(TAG, ">> removeGeofencesButtonHandler");

        if (!checkPermissions()) {
            // Remembered so that onResume or the permission callback can run the removal once the
            // permission is granted.
            mPendingGeofenceTask = PendingGeofenceTask.REMOVE;
            requestPermissions();
        } else {
            removeGeofences();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DBG) Log.v(TAG, "+++ onCreate +++");

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        mContext = getContext();
        mResources = mContext.getResources();

        mDataStore = DataStore.getInstance(mContext);
        // Must be loaded before populateGeofenceList below, which builds the geofence from this
        // office.
        mCurrentSelectedOffice = mDataStore.getLastSelectedOfficeInfo();

        mDatabaseHelper = DataBaseHelper.getInstance(mContext);
        // The database is created before the loader in onCreateView reads the office list from it.
        mDatabaseHelper.createDataBase();

        mGeofenceList = new ArrayList<>();
        mGeofencePendingIntent = null;
        populateGeofenceList();

        mGeofencingClient = LocationServices.getGeofencingClient(mContext);
        if (mMyGeofenceAddedListener == null)
            mMyGeofenceAddedListener = new MyGeofenceAddedListener();

        if (mMyGeofenceRemovedListener == null)
            mMyGeofenceRemovedListener = new MyGeofenceRemovedListener();

        fragmentManager = getFragmentManager();

        if (DBG) Log.v(TAG, "--- onCreate ---");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_offices, container, false);
        mContainerVew = view;

        mOfficeListView = (RecyclerView) view.findViewById(R.id.officeListView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mOfficeListView.setLayoutManager(mLayoutManager);

        myAdapter = new MyAdapter();
        mOfficeListView.setAdapter(myAdapter);

        // Get widget view
        selectedOfficeNameView = (TextView) view.findViewById(R.id.selected_office_name);
        selectedOfficeNameAddressView = (TextView) view.findViewById(R.id.selected_office_address);

        FloatingActionButton btnAddOffice = (FloatingActionButton) view.findViewById(R.id.btn_add_office);
        btnAddOffice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OfficeInfoDialogFragment officeInfoDialogFragment = new OfficeInfoDialogFragment();
                // The dialog reports back to onActivityResult through this target, with request
                // code 0.
                officeInfoDialogFragment.setTargetFragment(OfficesFragment.this, 0);
                officeInfoDialogFragment.show(fragmentManager.beginTransaction(), "Dialog Fragment");
            }
        });

        // Started after the adapter is attached, so the notify in onPostExecute reaches it.
        new LoadingTask().execute();

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private void setupMyCurrentOffice(Office office) {
        // A null office leaves the header views untouched.
        if (office == null) {
            if (DBG) Log.v(TAG, ">> setupMyCurrentOffice: office is null");
        } else {
            selectedOfficeNameView.setText(office.name);
            selectedOfficeNameAddressView.setText(office.address);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fills the header views, which exist only after onCreateView.
        if (mCurrentSelectedOffice != null)
            setupMyCurrentOffice(mCurrentSelectedOffice);

        // Run any geofence task that was waiting for the location permission.
        if (!checkPermissions()) {
            // Asks again on every resume while the permission is missing. A pending task runs only
            // once the permission is present.
            requestPermissions();
        } else {
            performPendingGeofenceTask();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mListener is never assigned here, so onButtonPressed calls nothing unless it is set
        // elsewhere.
        mListener = null;
    }

    private void performPendingGeofenceTask() {
        if (DBG) Log.v(TAG, ">> performPendingGeofenceTask");

        // NONE falls through and does nothing.
        if (mPendingGeofenceTask == PendingGeofenceTask.ADD) {
            addGeofences();
        } else if (mPendingGeofenceTask == PendingGeofenceTask.REMOVE) {
            removeGeofences();
        }
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Only fine location is checked, and every geofence path depends on this result.
        int permissionState = ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the {@link Manifest.permission#ACCESS_FINE_LOCATION} permission.
     * If the permission has been denied previously, a SnackBar with the rationale is shown
     * as well; the permission is requested in both cases.
     */
    private void requestPermissions() {
        if (DBG) Log.v(TAG, ">> requestPermissions");

        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            if (DBG) Log.i(TAG, "Displaying permission rationale to provide additional context.");
            MyUtils.showSnackbar(mContainerVew, R.string.permission_rationale,
                            android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });
            // Request permission
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        } else {
            if (DBG) Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (DBG) Log.i(TAG, "onRequestPermissionResult");

        // Results with any other request code are ignored.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                if (DBG) Log.i(TAG, "User interaction was cancelled.");
            } else if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission was granted.
                if (DBG) Log.i(TAG, "Permission granted.");

                performPendingGeofenceTask();
            } else {
                // Permission denied.
                MyUtils.showSnackbar(mContainerVew, R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });

                // Build intent that displays the App settings screen.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        "com.bh.android.punchclock", null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // Reset the pending task
                mPendingGeofenceTask = PendingGeofenceTask.NONE;
            }
        }
    }

    /**
     *  Adds geofences, which sets alerts to be notified when the device enters or exits one of the
     *  specified geofences. Handles the success or failure results returned by addGeofences().
     */
    private void addGeofences() {
        if (DBG) Log.v(TAG, ">> addGeofences");

        // Checked again because this also runs from the deferred-task path.
        if (!checkPermissions()) {
            MyUtils.showSnackbar(mContainerVew, getString(R.string.insufficient_permissions));
        } else {
            mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                    .addOnCompleteListener(mMyGeofenceAddedListener);
        }
    }

    private void removeGeofences() {
        if (DBG) Log.v(TAG, ">> removeGeofences");

        if (!checkPermissions()) {
            MyUtils.showSnackbar(mContainerVew, getString(R.string.insufficient_permissions));
        } else {
            // Removal is keyed by the PendingIntent, not by request ID, so it drops every geofence
            // registered with it, whichever office it came from.
            mGeofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnCompleteListener(mMyGeofenceRemovedListener);
        }
    }

    /**
     *  Return the instance of GeofencingRequest.
     */
    private GeofencingRequest getGeofencingRequest() {
        if (DBG) Log.v(TAG, ">> getGeofencingRequest");

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // Trigger an enter or exit notification right when the geofence is added,
        // depending on whether the device is already inside or outside of it.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER |
                GeofencingRequest.INITIAL_TRIGGER_EXIT);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Return a PendingIntent that launches the IntentService
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }

        // Launch GeofenceTransitionsIntentService when the geofence transition occurs.
        if (DBG) Log.v(TAG, ">> getGeofencePendingIntent");

        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
        // An equal Intent with the same request code 0 yields the same PendingIntent, so
        // removeGeofences below matches geofences added earlier, even from another fragment
        // instance. FLAG_UPDATE_CURRENT keeps that PendingIntent and only refreshes its extras.
        return PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the geofence list from the currently selected office.
     */
    private void populateGeofenceList() {
        if (mCurrentSelectedOffice == null) {
            if (DBG) Log.v(TAG, ">> populateGeofenceList: There is no selected office!");
        } else {
            if (DBG) Log.v(TAG, ">> populateGeofenceList - " + mCurrentSelectedOffice.name
                    + " : " +  mCurrentSelectedOffice.latitude + ", " + mCurrentSelectedOffice.longitude);

            // Clear the list before add it every time.
            mGeofenceList.clear();

            // Build the geofence object. Only one geofence is added so far.
            mGeofenceList.add(new Geofence.Builder()
                    // Set the request ID of the geofence. This is a string to identify this
                    // geofence.
                    .setRequestId(mCurrentSelectedOffice.name)

                    // Set the circular region of this geofence.
                    .setCircularRegion(
                            mCurrentSelectedOffice.latitude,
                            mCurrentSelectedOffice.longitude,
                            Constants.GEOFENCE_RADIUS_IN_METERS
                    )

                    // The geofence never expires.
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)

                    // Set the transition types of interest. Alerts are only generated for these
                    // transition. We track entry and exit transitions.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)

                    // Create the geofence.
                    .build());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (DBG) Log.v(TAG, "onActivityResult: " + resultCode);

        // Only RESULT_OK is handled, and then data must carry the extras with these keys. Any
        // other result code is ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Bundle bundle = data.getExtras();

                Office office = new Office(bundle.getString("name"),
                        bundle.getString("english_name"),
                        bundle.getString("address"),
                        bundle.getDouble("latitude"),
                        bundle.getDouble("longitude") );

                if (DBG) Log.v(TAG, "Ready to add new office");

                office.setId((int) mDatabaseHelper.insertOfficeData(office));
                // Index 0 puts the new office at the top of the list.
                mOffices.add(0, office);
                myAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class LoadingTask extends AsyncTask<Object, Object, Object> {
        private final ArrayList<Office> offices = new ArrayList<>();

        @Override
        protected Object doInBackground(Object... objects) {
            // The list is read here off the UI thread into the task's own list. The adapter's list
            // is swapped only in onPostExecute, on the UI thread; clearing it first keeps a
            // reload, such as on view recreation, from duplicating entries.
            mDatabaseHelper.getOfficeList(offices);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            mOffices.clear();
            mOffices.addAll(offices);

            myAdapter.notifyDataSetChanged();
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (DBG) Log.v(TAG, ">>> onCreateViewHolder");

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.office_item_view, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Office office = mOffices.get(position);
            if (office != null) {
                if (DBG) Log.v(TAG, ">> onBindViewHolder: " + office.name);
                holder.officeName.setText(office.name);
                holder.officeAddress.setText(office.address);
                holder.officeGeolocation.setText(office.latitude + "," + office.longitude);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (DBG) Log.v(TAG, ">> onClick");

                        // If we have added the geofence before, remove it firstly.
                        removeGeofencesButtonHandler();

                        // Set as current office
                        mCurrentSelectedOffice = office;

                        // Update current office view
                        setupMyCurrentOffice(office);

                        // Add Geofence
                        populateGeofenceList();
                        mDataStore.setLastSelectedOfficeInfo(office);

                        // Update data store and set flag to add geofence
                        updateGeofencesAdded(true);
                        addGeofencesButtonHandler();

                        // Rebinds every row so the hidden remove button moves to the newly
                        // selected office.
                        myAdapter.notifyDataSetChanged();
                    }
                });

                holder.btnRemoveOffice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Earlier removals may have shifted this item, so use its current position.
                        int currentPosition = holder.getAdapterPosition();
                        // NO_POSITION means the holder is no longer bound to an item, for example
                        // while its removal is still animating.
                        if (currentPosition == RecyclerView.NO_POSITION) return;

                        mDatabaseHelper.deleteOfficeData(office);
                        // The captured office is deleted from the database, but the list entry is
                        // removed by the holder's current position.
                        mOffices.remove(currentPosition);
                        myAdapter.notifyItemRemoved(currentPosition);

                        // Passing null only logs. The header still shows the previous office.
                        setupMyCurrentOffice(null);
                    }
                });

                // With no office selected, the button keeps whatever visibility the recycled view
                // had.
                if (mCurrentSelectedOffice != null) {
                    // Compared by id, so the same office loaded separately from the store still
                    // matches.
                    if (mCurrentSelectedOffice.id == office.id) {
                        holder.btnRemoveOffice.setVisibility(View.INVISIBLE);
                    } else {
                        holder.btnRemoveOffice.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            if (DBG) Log.v(TAG, ">> getItemCount: " + mOffices.size());

            return mOffices.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView officeName = null;
            public TextView officeAddress = null;
            public TextView officeGeolocation = null;
            public ImageButton btnRemoveOffice = null;

            public ViewHolder(View itemView) {
                super(itemView);

                officeName = (TextView) itemView.findViewById(R.id.office_name);
                officeAddress = (TextView) itemView.findViewById(R.id.office_address);
                officeGeolocation = (TextView) itemView.findViewById(R.id.office_geolocation);
                btnRemoveOffice = (ImageButton) itemView.findViewById(R.id.btn_remove_office);
            }
        }
    }
}
