/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info, using the
 * radio as the Context.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class Radio118934$18 implements Runnable {
	final Radio118934 radio;
	Radio118934$18(Radio118934 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
