/*
 * Callback for a cover fetch tied to one AudioItem: a successful download passes the listener
 * stats and that item to showTrackInfo on the Radio118759 instance.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118759$15 implements CoverFetchTask.DownloadCallback {
    final Radio118759 this0;
    final AudioItem val$audioItem;

    Radio118759$15(final Radio118759 radio118759, final AudioItem val$audioItem) {
        this.this0 = radio118759;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onPostDownload(final ListenerStats listenerStats) {
        this.this0.showTrackInfo(this.val$audioItem, listenerStats);
    }

    @Override
    public final void onPostError(final String s, final int n) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
        // ignored.
        if (n == -3 || n == -1) {
            this.this0.lastBadHtml = s;
        }
    }
}
