/* Stand-in for Google's DriveFolder (stubs/, see README): a local folder standing for a Drive folder. */
package com.google.android.gms.drive;

import java.io.File;

public class DriveFolder {
    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    File getFolder() {
        return folder;
    }
}
