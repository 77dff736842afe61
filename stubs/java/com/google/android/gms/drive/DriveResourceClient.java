/* Stand-in for Google's DriveResourceClient (stubs/, see README): creates contents and writes files into the local drive folder. */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveResourceClient {
    private final Context context;

    DriveResourceClient(Context context) {
        this.context = context;
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents());
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.forResult(new DriveFolder(rootDir(context)));
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet metadata,
            DriveContents contents) {
        try {
            return Tasks.forResult(new DriveFile(
                    writeFile(parent.getFolder(), metadata.getTitle(), contents)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    static File rootDir(Context context) {
        return new File(context.getFilesDir(), "drive");
    }

    static File writeFile(File folder, String title, DriveContents contents) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create folder " + folder);
        }
        // A second file with the same title overwrites the first here, whereas Drive keeps both as
        // separate files.
        File file = new File(folder, title == null ? "Untitled" : title);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(contents == null ? new byte[0] : contents.toByteArray());
        } finally {
            out.close();
        }
        return file;
    }
}
