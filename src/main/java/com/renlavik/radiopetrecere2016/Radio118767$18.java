/*
 * Removes dialog 3 from the radio and shows a toast saying that the track info could not be
 * fetched.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class Radio118767$18
		implements Runnable
{

	Radio118767$18(Radio118767 radio)
	{
		this.outer = radio;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio118767 outer;
}
