/*
 * When metadata arrives, fills the Radio118937 track info fields for one AudioItem and then shows
 * dialog 2.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118937$16 implements TrackInfoListener {
    final Radio118937 radio;
    final AudioItem item;

    Radio118937$16(Radio118937 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo info) {

        radio.removeDialog(3);
        radio.restoreControlViews();

        radio.trackInfoTitle = this.item.title;
        // When info is null, artist, album and year become empty strings instead of null; title
        // and description always come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // All track info fields are assigned before access$5000 and showDialog(2) run.
        Radio118937.access$5000(radio);
        this.radio.showingTrackInfo = true;
        Radio118937.access$5400(radio);
        this.radio.showDialog(2);
    }
}
