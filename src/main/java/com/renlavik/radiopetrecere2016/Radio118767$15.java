/*
 * Handles a listener-stats download for one audio item: received stats go to access$3100 together
 * with the radio and the item. An error with code -3 or -1 stores its HTML in lastBadHtml, and
 * other codes are ignored.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118767$15
		implements ListenerStatsDownloader.DownloadListener
{

	Radio118767$15(Radio118767 radio, AudioItem audioItem)
	{
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onStatsReceived(ListenerStats stats)
	{
		Radio118767.access$3100(this.outer, this.item, stats);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
		default:
		break;

		case -3: 
		case -1: 
			this.outer.lastBadHtml = html;
		break;
		}
	}

	final Radio118767 outer;
	final AudioItem item;
}
