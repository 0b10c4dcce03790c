/*
 * Runnable that shows track info for an item without fetched metadata: it closes dialog 3,
 * refreshes cover and background, fills the title and description from the item, blanks artist,
 * album, year and shoutcast, resumes the timer and opens dialog 2.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118765ShowTrackInfoTask implements Runnable {
	final Radio118765 radio;
	final AudioItem item;

	Radio118765ShowTrackInfoTask(Radio118765 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.displayCoverArt();
		radio.setBgType();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resumeTimer();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
