/*
 * Dialog that collects an office's name, English name and address, checks them, looks up the
 * address's coordinates through a geocoding web service with Volley, and hands the result to a
 * target fragment. A confirm click runs handleOfficeAdd, which shows the progress bar, writes
 * error labels for bad fields and, only when every label is empty, sends a GET request tagged with
 * TAG. The response listener reads the first result's location, shows it, and passes the five
 * values to the target fragment's onActivityResult before dismissing. The error labels,
 * isInProgress and the confirm button's enabled state are shared: text watchers clear a field's
 * label on edit and re-run the check. Pending requests are cancelled by tag on Cancel and in
 * onDestroy.
 */
package com.bh.android.punchclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bh.android.punchclock.data.Office;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link OfficeInfoDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OfficeInfoDialogFragment extends DialogFragment {
    /**
     * Serves both as the log tag and as the Volley request tag that cancelAll uses; it is built
     * from the runtime class name, so every instance gets the same string, but each dialog has its
     * own queue.
     */
    private final String TAG = "BH_" + this.getClass().getSimpleName();
    private final boolean DBG = Config.DBG;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments bundle in onCreate; the bundle outlives fragment re-creation, so
     * these values come back after a restore.
     */
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private Context mContext = null;
    private EditText mEditCompanyName = null;
    private EditText mEditCompanyEngName = null;
    private EditText mEditCompanyAddress = null;
    private TextView textOfficeLatitude = null;
    private TextView textOfficeLongitude = null;
    private Button mBtnAddOffice = null;
    private Button mBtnCancel = null;
    private ProgressBar mProgressBar = null;
    private TextView errorTextOfficeName = null;
    private TextView errorTextOfficeEnglish = null;
    private TextView errorTextOfficeAddress = null;

    /**
     * Set to null here and not assigned anywhere in the code shown.
     */
    private Office mOfficeWillBeAdded = null;
    /**
     * True between showProgressBar(true) and showProgressBar(false); isInputErrorOccurred reads it
     * so that editing a field cannot re-enable the confirm button while a lookup runs.
     */
    private boolean isInProgress = false;
    private RequestQueue mQueue = null;

    public OfficeInfoDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OfficeInfoDialogFragment.
     */
    public static OfficeInfoDialogFragment newInstance(String param1, String param2) {
        // Parameters go through setArguments rather than a constructor because the framework
        // re-creates fragments with the empty constructor.
        OfficeInfoDialogFragment fragment = new OfficeInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // One Volley request queue for this dialog, stopped in onDestroy.
        mContext = getContext();
        // Needs a context, so it is built in onCreate, after attachment, and before onCreateView
        // wires the buttons that use it.
        mQueue = Volley.newRequestQueue(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A geocoding answer that comes after the dialog is gone is dropped.
        mQueue.cancelAll(TAG);
        // Stopping ends the queue's dispatcher threads; a later add would not be processed, so the
        // queue is not used after this.
        mQueue.stop();
    }

    private void showOfficeGeoInfo(double lat, double lng) {
        textOfficeLatitude.setText(String.valueOf(lat));
        textOfficeLongitude.setText(String.valueOf(lng));
    }

    // show/hide ProgressBar.
    private void showProgressBar(boolean isEnabled) {
        // The button is disabled while the bar is shown so a second click cannot queue a second
        // request.
        if (isEnabled) {
            mProgressBar.setVisibility(View.VISIBLE);
            mBtnAddOffice.setEnabled(false);
            isInProgress = true;
        } else {
            mProgressBar.setVisibility(View.GONE);
            isInProgress = false;
            mBtnAddOffice.setEnabled(true);
        }
    }

    /**
     * Requires a target fragment and request code set by whoever shows this dialog; the result
     * goes to that fragment's onActivityResult with RESULT_OK.
     */
    private void responseNewOfficeInfo(double lat, double lng) {

        Intent intent = new Intent();
        // Field values are trimmed here, while the length checks in handleOfficeAdd also trim, so
        // what is sent matches what was checked.
        intent.putExtra("name", mEditCompanyName.getText().toString().trim());
        intent.putExtra("english_name", mEditCompanyEngName.getText().toString().trim());
        intent.putExtra("address", mEditCompanyAddress.getText().toString().trim());
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lng);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        // Dismissal comes last so the caller already has the data when the dialog closes.
        getDialog().dismiss();
    }

    /**
     * Returns true when any field currently shows an error. It also syncs the confirm button's
     * enabled state to that result, keeping it disabled while a request is in progress.
     */
    private boolean isInputErrorOccurred() {

        boolean result = false;

        // An empty label means no error: handleOfficeAdd writes text into a label for a bad field,
        // and that field's watcher clears it on the next edit.
        if ((errorTextOfficeName.getText().toString().trim().length() == 0) &&
                (errorTextOfficeEnglish.getText().toString().trim().length() == 0) &&
                (errorTextOfficeAddress.getText().toString().trim().length() == 0)){

            // With no errors the button follows the request state, so right after handleOfficeAdd
            // has set isInProgress it stays disabled.
            mBtnAddOffice.setEnabled(!isInProgress);
        } else {

            // Hides the bar that handleOfficeAdd showed before validating, then keeps the button
            // off until the errors are edited away.
            showProgressBar(false);
            mBtnAddOffice.setEnabled(false);
            result = true;    // error has occurred.
        }

        return result;
    }

    private void handleOfficeAdd() {
        if (DBG)    Log.v(TAG, ">> handleOfficeAdd");

        // Shown before the checks; if a check fails, isInputErrorOccurred hides it again in the
        // same call.
        showProgressBar(true);

        String officeName = mEditCompanyName.getText().toString();
        if (officeName.trim().length() == 0) {
            errorTextOfficeName.setText(R.string.field_is_required);
        }

        String officeEnglishName = mEditCompanyEngName.getText().toString();
        if (officeEnglishName.trim().length() == 0) {
            errorTextOfficeEnglish.setText(R.string.field_is_required);
        }

        // address.
        String officeAddress = mEditCompanyAddress.getText().toString();
        if (officeAddress.trim().length() == 0) {
            errorTextOfficeAddress.setText(R.string.field_is_required);
        } else if (officeAddress.trim().length() < 7) {
            errorTextOfficeAddress.setText(R.string.please_check_address);
        }

        // if there is no error.
        if (!isInputErrorOccurred()) {

            // language=zh-TW asks the service for Traditional Chinese results; the encoded address
            // is appended as the last query value.
            String serviceUrl ="https://maps.googleapis.com/maps/api/geocode/json?language=zh-TW&sensor=true&address=";
            String apiKey = "&key=YOUR_API_KEY";
            // Uri.encode percent-encodes spaces and non-ASCII characters so the address survives
            // as one query value.
            String queryUrl = serviceUrl + Uri.encode(officeAddress) + apiKey;

            // Logs the query without the key part.
            if (DBG)    Log.v(TAG, "Query GeoInfo: " + serviceUrl + Uri.encode(officeAddress));
            // Request a JSON object response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, queryUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (DBG)    Log.v(TAG, "Response: " + response.toString());

                            try {
                                JSONArray resultObjArray = response.getJSONArray("results");
                                // With zero results nothing is sent and the dialog stays open; the
                                // finally block still hides the bar so the user can edit and
                                // retry.
                                if (resultObjArray.length() > 0) {
                                    // Only the first match is used; a missing results, geometry or
                                    // location key throws JSONException, which is caught below.
                                    JSONObject locationObj = resultObjArray.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                                    double officeLatitude = locationObj.getDouble("lat");
                                    double officeLongitue = locationObj.getDouble("lng");

                                    // Hides the bar and re-enables the button before the dialog is
                                    // dismissed.
                                    showProgressBar(false);
                                    showOfficeGeoInfo(officeLatitude, officeLongitue); // show office geo info on textView.
                                    responseNewOfficeInfo(officeLatitude, officeLongitue); // response to parent.

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // progress bar visibility change to GONE.
                                showProgressBar(false);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "That didn't work!");
                    // progress bar visibility change to GONE, so the user can retry.
                    showProgressBar(false);
                }
            });
            // The tag lets onDestroy and the Cancel button drop this request with cancelAll(TAG).
            jsObjRequest.setTag(TAG);
            mQueue.add(jsObjRequest);
            mQueue.start(); // request queue start.
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_office_info_dialog, container, false);

        errorTextOfficeName = (TextView) view.findViewById(R.id.error_for_input_office_name);
        errorTextOfficeEnglish = (TextView) view.findViewById(R.id.error_for_input_office_english);
        errorTextOfficeAddress = (TextView) view.findViewById(R.id.error_for_input_office_address);
        mEditCompanyName = (EditText) view.findViewById(R.id.input_office_name);
        // onTextChanged clears this field's error label; afterTextChanged then re-checks all three
        // labels, so the button returns only when every field with an error has been edited.
        mEditCompanyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorTextOfficeName.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

                isInputErrorOccurred();
            }
        });
        mEditCompanyEngName = (EditText) view.findViewById(R.id.input_office_english_name);
        mEditCompanyEngName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorTextOfficeEnglish.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                isInputErrorOccurred();
            }
        });
        mEditCompanyAddress = (EditText) view.findViewById(R.id.input_office_address);
        mEditCompanyAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorTextOfficeAddress.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                isInputErrorOccurred();
            }
        });
        textOfficeLatitude = (TextView) view.findViewById(R.id.office_latitude);
        textOfficeLongitude = (TextView) view.findViewById(R.id.office_longitude);


        mBtnAddOffice = (Button) view.findViewById(R.id.button_confirm_office_add);
        mBtnAddOffice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOfficeAdd();
            }
        });
        mBtnCancel = (Button) view.findViewById(R.id.button_cancel_office_add);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropped now, as the dialog goes away only after this click returns.
                mQueue.cancelAll(TAG);
                getDialog().dismiss();
            }
        });

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_in_searching);
        // Sets the starting state: bar gone, isInProgress false and the confirm button enabled.
        showProgressBar(false); // default, progressbar is invisible.

        return view;
    }

    /**
     * Forwards the URI only when a listener is set; the code shown never assigns mListener, so
     * this call does nothing as it stands.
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
        // Drops the listener so this fragment holds no reference to the detached host.
        mListener = null;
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
}
