package com.renlavik.radiopetrecere2016;

final class AssetErrorRunnable implements Runnable {
    final Radio119123 owner;

    final AudioItem item;

    AssetErrorRunnable(Radio119123 radio119123, AudioItem item) {
        owner = radio119123;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTask = null;
        // This is the same sequence as the track info path, but all track fields except title and
        // description are blanked.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
