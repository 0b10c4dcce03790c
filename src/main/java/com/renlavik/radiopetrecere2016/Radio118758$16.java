/*
 * Fills the owning screen's track-info fields when metadata for the captured audio item arrives,
 * then shows dialog 2. The title and description come from the item; artist, album and year come
 * from the TrackInfo, or are empty strings when it is null, and the Shoutcast field is always
 * cleared.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118758$16 implements MetadataListener
{
    final Radio118758 this$0;
    final AudioItem val$item;

    Radio118758$16(Radio118758 arg1, AudioItem audioitem)
    {
        this$0 = arg1;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio118758.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo still shows the dialog, with only the item's own fields filled.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio118758.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio118758.access$5400(this$0);
        this$0.showDialog(2);
    }
}
