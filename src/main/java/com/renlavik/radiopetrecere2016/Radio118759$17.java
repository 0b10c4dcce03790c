/*
 * Shows details for one AudioItem without metadata: removes dialog 3, takes title and description
 * from the item, blanks artist, album, year and shoutcast text, then shows the player dialog and
 * dialog 2.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118759$17 implements Runnable {
    final Radio118759 this0;
    final AudioItem val$audioItem;

    Radio118759$17(final Radio118759 radio118759, final AudioItem val$audioItem) {
        this.this0 = radio118759;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        this.this0.removeDialog(3);
        this.this0.hideCurrentTrackInfo();
        // Unlike the metadata listener, this calls showCurrentTrackInfo before the track fields
        // are filled.
        this.this0.showCurrentTrackInfo();
        this.this0.trackTitle = this.val$audioItem.title;
        this.this0.trackArtist = "";
        this.this0.trackAlbum = "";
        this.this0.trackYear = "";
        this.this0.trackShoutcast = "";
        this.this0.trackDescription = this.val$audioItem.description;
        this.this0.showPlayerDialog();
        this.this0.showingTrackInfo = true;
        this.this0.showDialog(2);
    }
}
