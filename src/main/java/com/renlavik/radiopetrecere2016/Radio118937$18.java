/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class Radio118937$18 implements Runnable {
    final Radio118937 radio;

    Radio118937$18(Radio118937 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
