/*
 * When run, closes dialog 3 on the radio and shows a long toast saying the track info could not be
 * obtained, using the radio as the toast's context.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio118753 radio;
	
	UnableToGetTrackInfoRunnable(Radio118753 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
