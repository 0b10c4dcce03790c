/*
 * Metadata callback that fills the radio's track-info fields for one AudioItem and then replaces
 * dialog 3 with dialog 2. The title and description come from the item, and the artist, album and
 * year come from the metadata. Those three become empty strings when the metadata is null, and the
 * shoutcast field is always cleared. Unlike ShowTrackInfoRunnable, it updates orientation after
 * the fields are set.
 */
package com.renlavik.radiopetrecere2016;

final class TrackInfoMetadataListener implements MetadataListener {
	final Radio118753 radio;
	final AudioItem item;
	
	TrackInfoMetadataListener(Radio118753 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackInfo metadata) {
		radio.removeDialog(3);
		radio.setCovers();
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.deactivateContextMenu();
		radio.showingTrackInfo = true;
		radio.updateOrientation();
		radio.showDialog(2);
	}
}
