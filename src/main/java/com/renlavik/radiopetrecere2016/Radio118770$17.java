package com.renlavik.radiopetrecere2016;

/**
* This runnable shows the track info with only the title and description of
* the {@link AudioItem}, clearing the other fields.
*/
final class Radio118770$17 implements Runnable {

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

	Radio118770$17(Radio118770 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Unlike Radio118770$16, artist, album and year are always cleared here. access$5400 is
		// called before the fields are filled, not after.
		outer.removeDialog(3);
		Radio118770.access$5200(outer);
		Radio118770.access$5400(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio118770.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
