/* Stand-in for Google's DriveContents (stubs/, see README): an in-memory buffer for a file's bytes. */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class DriveContents {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    DriveContents() {
    }

    public OutputStream getOutputStream() {
        return buffer;
    }

    byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
