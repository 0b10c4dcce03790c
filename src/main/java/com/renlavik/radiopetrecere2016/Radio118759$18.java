/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class Radio118759$18 implements Runnable {
    final Radio118759 this0;

    Radio118759$18(final Radio118759 radio118759) {
        this.this0 = radio118759;
    }

    @Override
    public final void run() {
        this.this0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this0, R.string.unable_to_get_track_info, 1).show();
    }
}
