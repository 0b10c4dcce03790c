/*
 * Runnable for the failure path: it closes the fetching dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class Radio118754$18 implements Runnable {
    final Radio118754 owner;

    Radio118754$18(Radio118754 outer) {
        owner = outer;
    }

    @Override
    public final void run() {
        // dismiss the fetching dialog
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
