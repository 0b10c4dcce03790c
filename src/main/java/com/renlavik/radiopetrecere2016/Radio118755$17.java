/*
 * Shows the track-info dialog for one audio item using only its title and description, with
 * artist, album, year and shoutcast left empty. Unlike the metadata listener in Radio118755$16, it
 * prepares the dialog before filling the fields.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118755$17 implements Runnable {

    final Radio118755 owner;
	final AudioItem item;


    Radio118755$17(Radio118755 radio, AudioItem audioitem) {
        
        owner = radio;
        item = audioitem;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }


}
