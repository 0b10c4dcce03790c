/*
 * Metadata listener for one AudioItem that refreshes the track details on the Radio118759 screen:
 * it removes dialog 3, fills the track fields from the item and the received TrackInfo, then shows
 * the player dialog, the current track info and dialog 2.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118759$16 implements MetadataListener {
    final Radio118759 this0;
    final AudioItem val$audioItem;

    Radio118759$16(final Radio118759 radio118759, final AudioItem val$audioItem) {
        this.this0 = radio118759;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onMetadata(final TrackInfo trackInfo) {
        this.this0.removeDialog(3);
        this.this0.hideCurrentTrackInfo();
        this.this0.trackTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this0.trackArtist = trackInfo.artist;
            this.this0.trackAlbum = trackInfo.album;
            this.this0.trackYear = trackInfo.year;
        }
        else {
            // With no TrackInfo, artist, album and year are cleared to empty strings instead of
            // keeping an earlier track's values.
            this.this0.trackArtist = "";
            this.this0.trackAlbum = "";
            this.this0.trackYear = "";
        }
        this.this0.trackShoutcast = "";
        this.this0.trackDescription = this.val$audioItem.description;
        this.this0.showPlayerDialog();
        this.this0.showingTrackInfo = true;
        this.this0.showCurrentTrackInfo();
        this.this0.showDialog(2);
    }
}
