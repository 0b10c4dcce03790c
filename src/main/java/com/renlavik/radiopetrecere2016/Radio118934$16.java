/*
 * Metadata callback for one AudioItem that removes dialog 3, fills the radio's track-info fields
 * from the item's title and description plus the track's artist, album and year, and shows dialog
 * 2.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118934$16 implements MetadataListener {
	final Radio118934 radio;
	final AudioItem item;
	Radio118934$16(Radio118934 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio118934.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// Without track info, artist, album and year are set to empty strings so values from an
		// earlier item don't carry over.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio118934.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio118934.access$5400(this.radio);
		this.radio.showDialog(2);
	}

}
