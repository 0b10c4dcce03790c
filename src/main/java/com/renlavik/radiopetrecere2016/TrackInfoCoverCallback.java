/*
 * Download listener for one AudioItem. Received listener stats are handed to the radio's
 * performGotTrackInfo, and page results with code -3 or -1 keep the page text in lastBadHtml.
 */
package com.renlavik.radiopetrecere2016;

final class TrackInfoCoverCallback implements RemoteInfoTask.DownloadListener {
	final Radio118753 radio;
	final AudioItem item;
	
	TrackInfoCoverCallback(Radio118753 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsReceived(
			ListenerStats listenerStats) {
		radio.performGotTrackInfo(item, listenerStats);
	}

	@Override
	public final void onPageResult(String page, int result) {
		// Only these two result codes store the page; any other code leaves lastBadHtml unchanged.
		if (result == -3 ||
				result == -1) {
			radio.lastBadHtml = page;
		}
	}
}
