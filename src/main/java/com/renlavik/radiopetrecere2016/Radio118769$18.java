/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info text as a long toast.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class Radio118769$18 implements Runnable
{
	final Radio118769 radio;
	
	Radio118769$18(Radio118769 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
