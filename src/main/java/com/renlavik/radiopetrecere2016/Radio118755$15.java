/*
 * Forwards cover-fetch callbacks for one audio item to the owning Radio118755: statistics go to
 * showTrackInfo, while error codes -3 and -1 store the error string in lastBadHtml and any other
 * code is ignored.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118755$15 implements CoverFetchTask.DownloadListener {

    final Radio118755 owner;
	final AudioItem item;
    Radio118755$15(Radio118755 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onStats(ListenerStats liste)
    {
        owner.showTrackInfo(item, liste);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i) {
		case -3: 
        case -1: 
            owner.lastBadHtml = s;
			break;
        default:
			break;
        }
    }
}
