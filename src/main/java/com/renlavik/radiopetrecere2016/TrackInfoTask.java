package com.renlavik.radiopetrecere2016;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches what is known of a track off the main thread. The file kinds read its tags through
 * MediaMetadataRetriever and answer a Listener; RemoteInfoTask reads a stream server's stats.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);

        void onTrackInfoFailed();
    }

    /**
     * A file kind: its source is handed to the retriever, and the title, album, artist and year
     * that it reads go to the listener; a source that can't be read fails.
     */
    abstract static class MetadataTask<P> extends TrackInfoTask<P, String[]> {
        private final Listener listener;

        MetadataTask(Listener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

        @Override
        protected String[] doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                return new String[]{
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignore) {
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            if (tags != null) {
                listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
            } else {
                listener.onTrackInfoFailed();
            }
        }
    }
}
