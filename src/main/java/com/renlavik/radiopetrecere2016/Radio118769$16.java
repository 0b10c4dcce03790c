/*
 * Handles track info that arrives for one item. It closes dialog 3 and stops the pending request,
 * then fills the radio's track-info fields from the item and the result, and shows dialog 2.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118769$16 implements MetadataListener
{
	final Radio118769 radio;
	final AudioItem item;
	Radio118769$16(Radio118769 radio,AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo)
	{		
		this.radio.removeDialog(3);	
		
		this.radio.cancelGettingTrackInfo();
		
		this.radio.trackInfoTitle = this.item.title;
		
		// A null result still shows dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		this.radio.gettingTrackInfo();
		
		this.radio.showingTrackInfo = true;
		
		this.radio.setButtons();
		this.radio.showDialog(2);
	}

}
