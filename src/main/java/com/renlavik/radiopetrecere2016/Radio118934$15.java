/*
 * Listener tied to one Radio118934 and AudioItem: results go to access$3100 with that item, and
 * errors keep their html in lastHtml only for status -3 or -1.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118934$15 implements CoverFetchTask.DownloadListener {
	final Radio118934 radio;
	final AudioItem item;
	Radio118934$15(Radio118934 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result) {
		Radio118934.access$3100(this.radio, this.item, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
		if ( (statusCode == -3) || (statusCode == -1))
			this.radio.lastHtml = html;
	}

}
