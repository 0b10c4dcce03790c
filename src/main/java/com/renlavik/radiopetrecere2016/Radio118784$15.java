/*
 * Download callback bound to one activity and audio item: received stats are shown for that item,
 * and error codes -3 and -1 keep the returned text in lastBadHtml, while other codes are ignored.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118784$15 implements RemoteInfoTask.DownloadListener {
    final Radio118784 activity;
    final AudioItem item;

    Radio118784$15(Radio118784 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatsReceived(ListenerStats stats) {
        activity.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String result, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                activity.lastBadHtml = result;
                break;

        }
    }

}
