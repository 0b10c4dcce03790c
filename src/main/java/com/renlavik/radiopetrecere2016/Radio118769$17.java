/*
 * Runnable that closes dialog 3, stops the request and shows dialog 2. The dialog holds only the
 * item's title and description; artist, album, year and the shoutcast field are empty. Unlike the
 * listener, it calls setButtons before filling the fields.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118769$17 implements Runnable
{
	final Radio118769 radio;
	final AudioItem item;
	Radio118769$17(Radio118769 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);	

		this.radio.cancelGettingTrackInfo();
		
		this.radio.setButtons();

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		this.radio.gettingTrackInfo();
		
		this.radio.showingTrackInfo = true;
		
		this.radio.showDialog(2);
	}

}
