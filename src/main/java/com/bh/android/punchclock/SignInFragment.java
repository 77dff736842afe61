/*
 * Handles Google sign-in for the app. onCreate builds a GoogleSignInClient that also requests the
 * e-mail, and the sign-in button starts its intent for a result. onActivityResult extracts the
 * account and stores it in DataStore, then reports it to the host activity through
 * OnSignInFragmentListener. The listener is attached in onAttach only when the host implements the
 * interface, and is cleared in onDetach. A failed or cancelled sign-in stores nothing and reports
 * null.
 */
package com.bh.android.punchclock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

/**
 * Shown while no account is stored. Its button starts Google sign-in; the signed-in account is
 * stored with {@link DataStore#setAccountInfo} and handed to the activity.
 */
public class SignInFragment extends Fragment {
    private final boolean DBG = Config.DBG;
    private final String TAG = "BH_" + getClass().getSimpleName();

    /**
     * Marks the sign-in result in onActivityResult; results with other request codes pass through
     * untouched.
     */
    private static final int RC_SIGN_IN = 9001;

    private OnSignInFragmentListener mListener = null;
    private GoogleSignInClient mGoogleSignInClient = null;

    public SignInFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Needs an attached activity, which is why it is built in onCreate and not in the
        // constructor.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        view.findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DBG) Log.v(TAG, ">> sign in");
                // The fragment's own startActivityForResult is used so that the result returns to
                // this fragment's onActivityResult.
                startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInAccount account = null;
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, which skips
                // setAccountInfo and leaves account null.
                account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                DataStore.getInstance(getContext()).setAccountInfo(account);
            } catch (ApiException e) {
                Log.w(TAG, "signInResult: failed code=" + e.getStatusCode());
            }

            // Guarded because the host may not implement the listener or the fragment may already
            // be detached; the account is stored either way.
            if (mListener != null) {
                mListener.onSignInResponded(account);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null, so sign-in results
        // are stored but not reported.
        if (context instanceof OnSignInFragmentListener) {
            mListener = (OnSignInFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to a finished activity.
        mListener = null;
    }

    /**
     * Implemented by the activity that shows this fragment; a null account means the sign-in
     * failed or was cancelled.
     */
    public interface OnSignInFragmentListener {
        void onSignInResponded(GoogleSignInAccount account);
    }
}
