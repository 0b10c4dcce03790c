/*
 * Points a MediaMetadataRetriever at a track packed in the app's assets, so the inherited task can
 * read its tags and report them to the listener.
 */
package com.renlavik.radiopetrecere2016;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track in the app's assets.
 */
public class AssetMetadataTask extends TrackInfoTask.MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws Exception {
        try {
            // An asset's descriptor can belong to a larger file, so the start offset and length
            // pick out just this track's bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            // The descriptor is closed in finally, so it is released even when the retriever
            // rejects the data.
            file.close();
        }
    }
}
