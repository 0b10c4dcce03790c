/*
 * Supplies the remote-address source for the shared tag-reading task; reading and reporting the
 * tags happen in TrackInfoTask.MetadataTask.
 */
package com.renlavik.radiopetrecere2016;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at an address.
 */
public class StreamInfoTask extends TrackInfoTask.MetadataTask<String> {

    public StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String location) {
        // The empty header map selects the overload meant for network addresses.
        retriever.setDataSource(location, new HashMap<String, String>());
    }
}
