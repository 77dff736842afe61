/* Stand-in for Google's DriveFile (stubs/, see README): the local file a Drive file was written to. */
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile {
    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }
}
