/*
 * Binds a Dropbox folder listing to RecyclerView rows. setFiles replaces the whole list and
 * redraws it. onBindViewHolder shows each entry's name, asks PicassoClient for a thumbnail when a
 * file's name has an image extension, and forwards taps on file rows to the Callback. Folder rows
 * show only their name.
 */
package com.bh.android.punchclock;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bh.android.punchclock.dropbox.FileThumbnailRequestHandler;
import com.bh.android.punchclock.dropbox.PicassoClient;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a Dropbox folder listing: the entry name, and a thumbnail for image files.
 */
public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.MetadataViewHolder> {

    /**
     * The adapter keeps its own list, so later changes to the list passed to setFiles do not reach
     * it.
     */
    private final List<Metadata> mFiles = new ArrayList<>();
    private final Callback mCallback;

    public interface Callback {
        void onFileClicked(FileMetadata file);
    }

    public FilesAdapter(Callback callback) {
        mCallback = callback;
    }

    public void setFiles(List<Metadata> files) {
        mFiles.clear();
        mFiles.addAll(files);
        // A full refresh, since the new list may differ in both length and order.
        notifyDataSetChanged();
    }

    @Override
    public MetadataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.files_item, parent, false);
        return new MetadataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MetadataViewHolder holder, int position) {
        final Metadata item = mFiles.get(position);
        holder.mTextView.setText(item.getName());
        // Holders are recycled, so the image is cleared first; without this, a folder or non-image
        // row would keep the thumbnail of the entry bound to it before.
        holder.mImageView.setImageDrawable(null);
        if (item instanceof FileMetadata) {
            // The lowercased name must end in one of the listed extensions, e.g. "Photo.JPG"
            // becomes "photo.jpg" and matches, while "notes.txt" does not and gets no thumbnail
            // request.
            if (item.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)$")) {
                // getPicasso returns the static instance as it is, so PicassoClient.init must have
                // run before any image row is bound.
                PicassoClient.getPicasso()
                        .load(FileThumbnailRequestHandler.buildPicassoUri((FileMetadata) item))
                        .into(holder.mImageView);
            }
            // item is final so the listener can capture it; the cast is safe inside the instanceof
            // branch.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onFileClicked((FileMetadata) item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    public class MetadataViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;
        private final ImageView mImageView;

        public MetadataViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.text);
            mImageView = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
