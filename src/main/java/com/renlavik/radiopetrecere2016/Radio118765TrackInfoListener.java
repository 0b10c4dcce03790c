/*
 * Metadata callback that fills the track-info fields of a Radio118765 and opens dialog 2 after
 * closing dialog 3. Title and description come from the item; artist, album and year come from the
 * received TrackInfo, and shoutcast is blanked.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118765TrackInfoListener implements MetadataListener {
	final Radio118765 radio;
	final AudioItem item;

	Radio118765TrackInfoListener(Radio118765 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.displayCoverArt();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left empty.
		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resumeTimer();
		radio.showingTrackInfo = true;
		radio.setBgType();
		radio.showDialog(2);
	}

}
