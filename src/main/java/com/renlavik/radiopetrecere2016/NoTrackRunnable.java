/*
 * Shows the owner activity a long toast saying track info could not be fetched, after dismissing
 * the owner's dialog 3.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Radio119123 owner;

    NoTrackRunnable(Radio119123 radio119123) {
        owner = radio119123;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast appears.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
