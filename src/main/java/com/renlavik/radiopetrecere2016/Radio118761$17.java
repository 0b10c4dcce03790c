/*
 * Shows track info for one audio item without metadata. It removes dialog 3, takes the title and
 * description from the item, clears artist, album, year and shoutcast, marks track info as showing
 * and shows dialog 2.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118761$17 implements Runnable
{
	
	final Radio118761 radio;
	final AudioItem item;
	
	Radio118761$17(final Radio118761 radio, final AudioItem item)
	{
		super();
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio118761.access$5200(this.radio);
		Radio118761.access$5400(this.radio);
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio118761.access$5000(this.radio);
		radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
