/* Stand-in for Google's MetadataChangeSet (stubs/, see README): a file's title and MIME type. */
package com.google.android.gms.drive;

/**
 * Holds the Builder's title and MIME type; any left unset stays null.
 */
public final class MetadataChangeSet {
    private final String title;
    private final String mimeType;

    private MetadataChangeSet(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public static final class Builder {
        private String title;
        private String mimeType;

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType);
        }
    }
}
