package com.renlavik.radiopetrecere2016;

final class Radio119123$15 implements RemoteInfoTask.DownloadListener {
    final Radio119123 owner;
    final AudioItem item;

    Radio119123$15(Radio119123 radio119123, AudioItem item) {
        owner = radio119123;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ListenerStats listenerStats) {
        Radio119123.access$3100(this.owner, item, listenerStats);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Only error codes -3 and -1 store the html; all other codes are ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.owner.lastBadHtml = html;
    }
}
