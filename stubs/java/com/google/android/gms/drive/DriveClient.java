/* Stand-in for Google's DriveClient (stubs/, see README): saves the initial contents to the local drive folder and gives back an IntentSender. */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class DriveClient {
    public static final String ACTION_CREATE_FILE = "com.google.android.gms.drive.ACTION_CREATE_FILE";

    private final Context context;

    DriveClient(Context context) {
        this.context = context;
    }

    public Task<IntentSender> newCreateFileActivityIntentSender(CreateFileActivityOptions options) {
        MetadataChangeSet metadata = options.getInitialMetadata();
        String title = metadata == null ? null : metadata.getTitle();
        try {
            // Writes the file at once; the real call creates it only after the user confirms in
            // Drive's screen.
            DriveResourceClient.writeFile(DriveResourceClient.rootDir(context), title,
                    options.getInitialDriveContents());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(ACTION_CREATE_FILE), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forResult(pendingIntent.getIntentSender());
    }
}
