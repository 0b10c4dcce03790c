/*
 * Forwards the download outcome for one AudioItem to a Radio118765: on success the stats go to
 * showCoverArt, and error codes -3 and -1 store the error text in lastBadHtml, while other codes
 * are ignored.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118765CoverDownloadListener implements Downloader.DownloadListener {
	final Radio118765 radio;
	final AudioItem item;

	Radio118765CoverDownloadListener(Radio118765 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(ListenerStats resultStats) {
		radio.showCoverArt(item, resultStats);
	}

	@Override
	public final void onDownloadError(String error, int errorCode) {
		switch(errorCode)
		{
		case -3:
		case -1:
			radio.lastBadHtml = error;
			break;
		}
	}

}
