/*
 * When run, replaces dialog 3 with dialog 2 on the given Radio118753. It first sets the radio's
 * track-info title and description from the item and clears the artist, album, year and shoutcast
 * fields.
 */
package com.renlavik.radiopetrecere2016;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio118753 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio118753 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.setCovers();
		radio.updateOrientation();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.deactivateContextMenu();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
