/*
 * Shows dialog 2 for the captured audio item without metadata. After removing dialog 3 and calling
 * access$5200 and access$5400, it takes the title and description from the item, clears the other
 * fields and calls access$5000.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118758$17
    implements Runnable
{
    final Radio118758 this$0;
	final AudioItem val$item;

    Radio118758$17(Radio118758 arg1, AudioItem audioitem)
    {
        this$0 = arg1;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio118758.access$5200(this$0);
        Radio118758.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio118758.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
