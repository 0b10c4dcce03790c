/*
 * Runnable that closes dialog 3 on the given Radio118765 and shows a long toast saying track info
 * could not be obtained.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class Radio118765TrackInfoErrorTask implements Runnable {
	final Radio118765 radio;

	Radio118765TrackInfoErrorTask(Radio118765 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
