/*
 * Fills the radio's track-info fields when metadata arrives for one audio item, then shows dialog
 * 2 after removing dialog 3. Title and description always come from the item. Artist, album and
 * year come from the info, or are empty strings when it is null, and the shoutcast field is always
 * cleared.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118761$16 implements MetadataListener
{
	
	final Radio118761 radio;
	final AudioItem item;
	
	Radio118761$16(final Radio118761 radio, final AudioItem item)
	{
		super();
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		this.radio.removeDialog(3);
		Radio118761.access$5200(this.radio);
		
		this.radio.trackInfoTitle = this.item.title;
		if(info != null)
		{
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio118761.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		
		Radio118761.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
