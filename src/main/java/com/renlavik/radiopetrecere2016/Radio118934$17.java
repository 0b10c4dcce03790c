/*
 * Runnable for one AudioItem that removes dialog 3, sets the track-info fields to the item's title
 * and description with the rest empty, and shows dialog 2.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118934$17 implements Runnable {
	final Radio118934 radio;
	final AudioItem item;
	Radio118934$17(Radio118934 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio118934.access$5200(this.radio);
		Radio118934.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// Empty strings clear values that an earlier item left on the radio.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio118934.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

}
