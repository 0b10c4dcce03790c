package com.renlavik.radiopetrecere2016;

final class Radio119123$17 implements Runnable {
    final Radio119123 owner;

    final AudioItem item;

    Radio119123$17(Radio119123 radio119123, AudioItem item) {
        owner = radio119123;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio119123.access$5200(owner);
        // This runs before showingTrackInfo is set, unlike the MetadataListener path. All track
        // fields except title and description are blanked.
        Radio119123.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio119123.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
