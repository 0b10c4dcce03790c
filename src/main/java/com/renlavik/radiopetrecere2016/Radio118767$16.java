/*
 * Fills the radio's track-info fields once metadata arrives for an audio item, then removes dialog
 * 3 and shows dialog 2. The title and description come from the item, while artist, album and year
 * come from the metadata, or are set blank when it is null. The Shoutcast text is always cleared.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118767$16
		implements MetadataListener
{

	Radio118767$16(Radio118767 radio, AudioItem audioItem)
	{
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Radio118767.access$5200(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio118767.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		Radio118767.access$5400(this.outer);
		this.outer.showDialog(2);
	}

	final Radio118767 outer;
	final AudioItem item;
}
