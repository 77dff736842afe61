/*
 * Confirms a punch at the last selected office. onCreateView reads that office from DataStore and
 * finds the newest last-known device location over all providers. It then shows the straight-line
 * distance to the office and disables the punch button when no location is known. A tap on the
 * punch button builds a Record with the current time and that distance. responseRecord packs the
 * Record into an Intent and calls the target fragment's onActivityResult directly with RESULT_OK,
 * so the caller must set a target fragment before showing the dialog.
 */
package com.bh.android.punchclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bh.android.punchclock.data.Office;
import com.bh.android.punchclock.data.Record;

import java.util.Date;

/**
 * Shows the selected office and the device's distance to it, and punches a {@link Record} back to
 * the target fragment through onActivityResult.
 */
public class GeoInfoDialogFragment extends DialogFragment {
    private final String TAG = "BH_" + this.getClass().getSimpleName();
    private final boolean DBG = Config.DBG;

    /**
     * Read in onCreateView and used again by the punch click handler, so the record names the same
     * office the dialog showed.
     */
    private Office mOffice = null;
    /**
     * -1 until a distance is computed; it can stay -1 only when there is no location, and then the
     * punch button is disabled.
     */
    private int mDistance = -1;

    public GeoInfoDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The newest last known location over all providers, or null without a fix or permission.
     */
    private Location getCurrentLocation() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Every provider, enabled or not, is asked for its cached fix; nothing here requests a
            // fresh one.
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix wins regardless of accuracy: a GPS fix at time 1000 loses to a
                // network fix at time 2000.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission getLastKnownLocation throws; the loop stops at that
            // provider and returns whatever newer fix it had already found, often null.
            Log.w(TAG, e.toString());
        }
        return best;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geo_info_dialog, container, false);

        mOffice = DataStore.getInstance(getContext()).getLastSelectedOfficeInfo();
        ((TextView) view.findViewById(R.id.text_office_name)).setText(mOffice.name);
        ((TextView) view.findViewById(R.id.text_office_address)).setText(mOffice.address);

        TextView textDistance = (TextView) view.findViewById(R.id.text_distance);
        Button btnPunch = (Button) view.findViewById(R.id.button_confirm_punch);
        Location location = getCurrentLocation();
        if (location == null) {
            textDistance.setText(R.string.location_not_available);
            btnPunch.setEnabled(false);
        } else {
            float[] results = new float[1];
            // distanceBetween writes the distance in metres into results[0].
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    mOffice.latitude, mOffice.longitude, results);
            // Rounded to whole metres, e.g. 152.6 becomes 153; this value goes both to the text
            // and into the record.
            mDistance = Math.round(results[0]);
            textDistance.setText(getString(R.string.distance_to_office, mDistance));
        }
        if (DBG) Log.v(TAG, "distance: " + mDistance);

        btnPunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time is taken at the tap, not when the dialog opened.
                responseRecord(new Record().setTime(new Date())
                        .setOfficeId(mOffice.id)
                        .setOfficeName(mOffice.name)
                        .setOfficeAddress(mOffice.address)
                        .setDistance(mDistance));
            }
        });
        view.findViewById(R.id.button_cancel_punch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling sends nothing to the target fragment.
                getDialog().dismiss();
            }
        });
        return view;
    }

    /**
     * Sends the record with the extra keys that RecordsFragment reads, then closes the dialog.
     */
    private void responseRecord(Record record) {
        Intent intent = new Intent();
        // Each Record field goes under its Record.FIELD_* key, which is the form the receiving
        // fragment reads back.
        intent.putExtra(Record.FIELD_TIMESTAMP, record.timestamp);
        intent.putExtra(Record.FIELD_TIME_STRING, record.timeString);
        intent.putExtra(Record.FIELD_OFFICE_ID, record.officeId);
        intent.putExtra(Record.FIELD_OFFICE_NAME, record.officeName);
        intent.putExtra(Record.FIELD_OFFICE_ADDRESS, record.officeAddress);
        intent.putExtra(Record.FIELD_STATUS, record.status);
        intent.putExtra(Record.FIELD_DISTANCE, record.distance);
        // A direct synchronous call on the target fragment, not a result routed through the
        // activity; the request code is the one given with setTargetFragment.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        getDialog().dismiss();
    }
}
