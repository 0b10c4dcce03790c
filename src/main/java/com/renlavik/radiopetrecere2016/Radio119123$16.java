package com.renlavik.radiopetrecere2016;

final class Radio119123$16 implements MetadataListener {
    final Radio119123 owner;
    final AudioItem item;

    Radio119123$16(Radio119123 radio119123, AudioItem item) {
        owner = radio119123;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Radio119123.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so stale values from an earlier item are
        // not shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio119123.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio119123.access$5400(owner);
        owner.showDialog(2);
    }
}
