package com.renlavik.radiopetrecere2016;

/**
* Fills in the track info of an {@link AudioItem}, with the artist, album and
* year of a {@link TrackInfo} when one is received, and shows it.
*/
final class Radio118770$16 implements MetadataListener {

	/**
	* The {@link Radio118770} we act upon
	*/
	final Radio118770 outer;

	/**
	* The AudioItem we're trying to get metadata about
	*/
	final AudioItem item;

	/**
	* Constructor
	*
	* @param radio the {@link Radio118770} instance we act upon
	* @param item the {@link AudioItem} we're trying to get metadata about
	*/

	Radio118770$16(Radio118770 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo remoteTrack) {
		// These are the same steps as Radio118770$17, except that artist, album and year come from
		// the received info, and null info clears them.
		outer.removeDialog(3);
		Radio118770.access$5200(outer);
		outer.trackTitle = item.title;
		if (remoteTrack != null) {
			outer.trackArtist = remoteTrack.artist;
			outer.trackAlbum = remoteTrack.album;
			outer.trackYear = remoteTrack.year;
		} else {
			// No track info: clear the fields
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio118770.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio118770.access$5400(outer);
		// Dialog 2 is shown only after every track field above has been set.
		outer.showDialog(2);
	}
}
