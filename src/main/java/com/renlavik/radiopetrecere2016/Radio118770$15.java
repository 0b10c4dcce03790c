package com.renlavik.radiopetrecere2016;

/**
* This listener receives the outcome of a {@link RemoteInfoTask} run for an
* {@link AudioItem}.
*/
final class Radio118770$15 implements RemoteInfoTask.DownloadListener {

	/**
	* The {@link Radio118770} we act upon
	*/
	final Radio118770 outer;

	/**
	* The AudioItem we're trying to get metadata about
	*/
	final AudioItem item;

	/**
	* Constructor
	*
	* @param radio the {@link Radio118770} instance we act upon
	* @param item the {@link AudioItem} we're trying to get metadata about
	*/

	Radio118770$15(Radio118770 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	/**
	* {@inheritDoc}
	* <p>
	* Hands the received {@link ListenerStats} back to the activity
	*
	* @param stats the received {@link ListenerStats}
	*/
	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		// The stats are handed back together with the item given at construction.
		Radio118770.access$3100(outer, item, stats);
	}

	/**
	* {@inheritDoc}
	* <p>
	* For the result codes -3 and -1, the received text is stored in the
	* activity
	*/
	@Override
	public final void onError(String badHtml, int resultCode) {
		// Other result codes leave lastBadHtml untouched, so it keeps the text from the last -3 or
		// -1 error.
		if (
			(resultCode == -3) ||
			(resultCode == -1)
		)
			outer.lastBadHtml = badHtml;
	}
}
