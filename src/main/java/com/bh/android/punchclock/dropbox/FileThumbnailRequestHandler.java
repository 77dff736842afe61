package com.bh.android.punchclock.dropbox;

import android.net.Uri;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Lets Picasso load "dropbox://dropbox/<path>" URIs as Dropbox thumbnails.
 */
public class FileThumbnailRequestHandler extends RequestHandler {

    private static final String SCHEME = "dropbox";
    private static final String HOST = "dropbox";

    private final DbxClientV2 mDbxClient;

    public FileThumbnailRequestHandler(DbxClientV2 dbxClient) {
        mDbxClient = dbxClient;
    }

    public static Uri buildPicassoUri(FileMetadata file) {
        return new Uri.Builder().scheme(SCHEME).authority(HOST).path(file.getPathDisplay()).build();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Both scheme and host must match; other URIs are left to Picasso's other handlers.
        return SCHEME.equals(data.uri.getScheme()) && HOST.equals(data.uri.getHost());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            DbxDownloader<FileMetadata> downloader = mDbxClient.files()
                    .getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W64H64)
                    .start();
            // NETWORK tells Picasso that the image came from a remote source.
            return new Result(downloader.getInputStream(), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            throw new IOException(e);
        }
    }
}
