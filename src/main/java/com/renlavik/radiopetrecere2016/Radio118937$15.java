/*
 * Forwards CoverFetchTask callbacks for one AudioItem to a Radio118937 instance and keeps the HTML
 * for some reason codes.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118937$15 implements CoverFetchTask.DownloadCallback {
    final Radio118937 radio;
    final AudioItem item;

    Radio118937$15(Radio118937 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ListenerStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onFocusChange(String html, int reason) {
        // Reasons -3 and -1 store the HTML in lastBadHtml; -2 and every other reason leave it
        // unchanged.
        switch (reason) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                return;
            case -2:
            default:
        }
    }
}
