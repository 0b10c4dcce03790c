package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

/**
* Removes the pending dialog and tells the user that the track info couldn't
* be obtained.
*/
final class Radio118770$18 implements Runnable {

	/**
	* The {@link Radio118770} we act upon
	*/
	final Radio118770 outer;

	/**
	* Constructor
	*
	* @param radio the {@link Radio118770} instance we act upon
	*/

	Radio118770$18(Radio118770 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed and a toast shown; no track fields or showingTrackInfo change.
		outer.removeDialog(3);
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		)
		.show();
	}
}
