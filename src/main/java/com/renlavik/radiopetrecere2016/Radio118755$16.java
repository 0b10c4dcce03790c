/*
 * Fills the owner's track-info fields when metadata for one audio item arrives, then shows the
 * dialog: title and description come from the item, artist, album and year from the metadata, or
 * empty strings when it is null, and the shoutcast field is always cleared. Dialog 3 is removed
 * first, and dialog 2 is prepared and shown last.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118755$16 implements MetadataListener {

    final Radio118755 owner;
	final AudioItem item;


    Radio118755$16(Radio118755 radio, AudioItem audioitem) {

        owner = radio;
        item = audioitem;
    }



    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }



}
