/*
 * Fills in the activity's track-info fields and opens its dialog once metadata for a track
 * arrives. It first removes dialog 3 and clears the pending request, then takes the title and
 * description from the item and the artist, album and year from the metadata. Finally it refreshes
 * and prepares the dialog and shows dialog 2.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118935TrackInfoMetadataListener implements MetadataListener {
    final Radio118935 activity;
    final AudioItem trackInfoItem;

    Radio118935TrackInfoMetadataListener(Radio118935 activity, AudioItem item) {
        this.activity = activity;
        this.trackInfoItem = item;
    }

    @Override
    public void onMetadata(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Radio118935.clearPendingTrackInfo(activity);

        activity.trackInfoTitle = trackInfoItem.title;

        // A null result still opens the dialog, with the artist, album and year left blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist =
                    activity.trackInfoAlbum =
                            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = trackInfoItem.description;

        Radio118935.refreshTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Radio118935.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
