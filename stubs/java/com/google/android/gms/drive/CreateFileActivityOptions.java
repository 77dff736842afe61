/* Stand-in for Google's CreateFileActivityOptions (stubs/, see README): the initial metadata and contents for the create-file screen. */
package com.google.android.gms.drive;

/**
 * Carries the Builder's initial metadata and contents to the create-file screen unchecked; either
 * may be null.
 */
public final class CreateFileActivityOptions {
    private final MetadataChangeSet metadata;
    private final DriveContents contents;

    private CreateFileActivityOptions(MetadataChangeSet metadata, DriveContents contents) {
        this.metadata = metadata;
        this.contents = contents;
    }

    MetadataChangeSet getInitialMetadata() {
        return metadata;
    }

    DriveContents getInitialDriveContents() {
        return contents;
    }

    public static final class Builder {
        private MetadataChangeSet metadata;
        private DriveContents contents;

        public Builder setInitialMetadata(MetadataChangeSet metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setInitialDriveContents(DriveContents contents) {
            this.contents = contents;
            return this;
        }

        public CreateFileActivityOptions build() {
            return new CreateFileActivityOptions(metadata, contents);
        }
    }
}
