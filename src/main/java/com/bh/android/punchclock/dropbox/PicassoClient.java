package com.bh.android.punchclock.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.Picasso;

/**
 * The image loader that fetches Dropbox thumbnails.
 */
public class PicassoClient {
    private static Picasso sPicasso;

    /**
     * Built once, with the client that DropboxClientFactory keeps for the process.
     */
    public static void init(Context context, DbxClientV2 dbxClient) {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(context)
                    .addRequestHandler(new FileThumbnailRequestHandler(dbxClient))
                    .build();
        }
    }

    public static Picasso getPicasso() {
        return sPicasso;
    }
}
