/*
 * Shows the track info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast text empty.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118937$17 implements Runnable {
    final Radio118937 radio;
    final AudioItem item;

    Radio118937$17(Radio118937 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.restoreControlViews();
        // Here access$5400 runs before the fields are filled, while Radio118937$16 calls it after
        // them.
        Radio118937.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio118937.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
