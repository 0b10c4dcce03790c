/*
 * Runnable that shows the track-info dialog for the captured item with only its title and
 * description, leaving the artist, album, year and Shoutcast fields empty.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118754$17 implements Runnable {
    final Radio118754 owner;
    final AudioItem item;

    Radio118754$17(Radio118754 outer, AudioItem audioItem) {
        owner = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // replace the fetching dialog (3) with the track info dialog (2)
        owner.removeDialog(3);
        owner.clearPendingState();
        // Here the state refresh runs before the fields are filled and before showingTrackInfo is
        // set to true.
        owner.refreshTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
