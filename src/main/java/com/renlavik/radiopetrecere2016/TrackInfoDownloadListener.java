package com.renlavik.radiopetrecere2016;

/**
 * Forwards downloaded listener stats to the activity together with the item they were fetched for.
 * On an error, the failing URL is recorded only for codes -3 and -1, and every other code is
 * ignored.
 */
final class TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {
    final Radio118935 activity;
    final AudioItem trackInfoItem;

    TrackInfoDownloadListener(Radio118935 activity, AudioItem item) {
        this.activity = activity;
        this.trackInfoItem = item;
    }

    @Override
    public void onDownloaded(ListenerStats stats) {
        activity.showTrackInfo(trackInfoItem, stats);
    }

    @Override
    public void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastFailedUrl = url;
                break;
        }
    }
}
