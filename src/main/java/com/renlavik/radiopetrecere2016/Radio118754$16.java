/*
 * Metadata callback that fills the owner's track-info fields from a TrackInfo and the captured
 * AudioItem, then shows the track-info dialog. The title and description always come from the
 * item, not from the metadata.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118754$16 implements MetadataListener {
    final Radio118754 owner;
    final AudioItem item;

    Radio118754$16(Radio118754 outer, AudioItem audioItem) {
        owner = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // replace the fetching dialog (3) with the track info dialog (2)
        owner.removeDialog(3);
        owner.clearPendingState();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so no values from an earlier track
        // remain; the Shoutcast field is cleared in both cases.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
