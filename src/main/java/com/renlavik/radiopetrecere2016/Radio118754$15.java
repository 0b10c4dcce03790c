/*
 * Callback tying one AudioItem to its Radio118754 owner: received listener stats go to
 * showTrackInfo along with that item, and errors only change owner state.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118754$15 implements CoverFetchTask.DownloadCallback {
    final Radio118754 owner;
    final AudioItem item;

    Radio118754$15(Radio118754 outer, AudioItem audioItem) {
        owner = outer;
        item = audioItem;
    }

    @Override
    public final void onStatsReceived(ListenerStats listenerstats) {
        owner.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code returns with nothing
        // changed.
        switch (i) {
            default:
                return;

            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
        }
    }
}
