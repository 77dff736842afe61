/*
 * Gives activities a resume hook that sets up the Dropbox client, registers it with the Picasso
 * image client, and then calls the subclass's loadData. It also offers a check for a token saved
 * in a private preferences file.
 */
package com.bh.android.punchclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.bh.android.punchclock.dropbox.DropboxClientFactory;
import com.bh.android.punchclock.dropbox.PicassoClient;

/**
 * Abstract {@link AppCompatActivity} that initializes the Dropbox client on resume and then loads data.
 */
public abstract class DropboxActivity extends AppCompatActivity {

    private final boolean DBG = Config.DBG;
    private final String TAG = "BH_" + getClass().getSimpleName();

    @Override
    protected void onResume() {
        super.onResume();

        if (DBG) android.util.Log.v(TAG, "+++ onResume +++");

        String accessToken = "YOUR_DROPBOX_ACCESS_TOKEN";

        initAndLoadData(accessToken);

        if (DBG) android.util.Log.v(TAG, "--- onResume ---");
    }

    /**
     * The order matters: the factory is initialized before getClient is handed to PicassoClient,
     * and loadData runs last, so the subclass sees both clients ready.
     */
    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init();
        PicassoClient.init(getApplicationContext(),
                DropboxClientFactory.getClient());
        loadData();
    }

    /**
     * Reads the "access-token" key from the private "dropbox-sample" file, not from DataStore's
     * default preferences; the result is true only when that key holds a value.
     */
    protected boolean hasToken() {
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    protected abstract void loadData();
}
