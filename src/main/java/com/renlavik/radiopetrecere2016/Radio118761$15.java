/*
 * Listener for a cover fetch of one audio item: it hands stats on to the radio together with that
 * item, and keeps the returned HTML in lastBadHtml only for error codes -3 and -1.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118761$15 implements CoverFetchTask.DownloadListener
{
	
	final Radio118761 radio;
	final AudioItem item;
	
	Radio118761$15(final Radio118761 radio, final AudioItem item)
	{
		super();
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStats(final ListenerStats listenerStats)
	{
		Radio118761.access$3100(this.radio, this.item, listenerStats);
	}
	
	@Override
	public final void onError(final String html, final int httpResponseCode)
	{
		if(httpResponseCode == -3 || httpResponseCode == -1)
			this.radio.lastBadHtml = html;
	}
}
