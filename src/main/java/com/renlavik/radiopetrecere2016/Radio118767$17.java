/*
 * Fills the radio's track-info fields from the audio item alone: title and description from the
 * item, with artist, album, year and Shoutcast text set blank. It removes dialog 3 first and ends
 * by showing dialog 2, as the metadata callback does.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118767$17
		implements Runnable
{

	Radio118767$17(Radio118767 radio, AudioItem audioItem)
	{
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Radio118767.access$5200(this.outer);
		Radio118767.access$5400(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio118767.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	final Radio118767 outer;
	final AudioItem item;
}
