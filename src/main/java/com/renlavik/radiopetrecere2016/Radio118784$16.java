/*
 * Metadata callback that removes dialog 3 and shows dialog 2 with the item's track info. Title and
 * description come from the item; artist, album and year come from the metadata, or are blanked
 * when it is null.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118784$16 implements MetadataListener {
    final Radio118784 activity;
    final AudioItem item;

    Radio118784$16(Radio118784 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        // Cleared on both paths, since this callback never receives a Shoutcast value.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.refreshTrackInfoState();

        activity.showDialog(2);
    }

}
