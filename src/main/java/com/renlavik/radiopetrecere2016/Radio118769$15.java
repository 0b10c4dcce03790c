/*
 * Listener tied to one Radio118769 and one AudioItem. It passes that item's listener stats on to
 * radio and keeps the html from certain cover-fetch results.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118769$15 implements CoverFetchTask.DownloadListener
{
	final Radio118769 radio;
	final AudioItem item;
	
	Radio118769$15(Radio118769 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStatsReceived(ListenerStats listenerStats)
	{
		this.radio.showListenerStats(this.item, listenerStats);
	}

	@Override
	public final void onResult(String html, int fetchCoverResult)
	{
		// Only results -3 and -1 keep the returned html
		if (fetchCoverResult == -3 ||
			fetchCoverResult == -1)
		{
			// Any other result code leaves lastBadHtml unchanged.
			this.radio.lastBadHtml = html;
		}
	}

}
