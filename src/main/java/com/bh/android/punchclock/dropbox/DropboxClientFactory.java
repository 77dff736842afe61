/*
 * Holds one Dropbox client for the whole process. init builds it from Config.DROPBOX_ACCESS_TOKEN
 * on the first call and does nothing afterwards. getClient throws IllegalStateException until init
 * has run.
 */
package com.bh.android.punchclock.dropbox;

import com.bh.android.punchclock.Config;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Singleton instance of {@link DbxClientV2}, built from the app's access token.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init() {
        if (sDbxClient == null) {
            // "punchclock" is the client identifier sent with each request.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("punchclock").build();
            sDbxClient = new DbxClientV2(requestConfig, Config.DROPBOX_ACCESS_TOKEN);
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }
}
