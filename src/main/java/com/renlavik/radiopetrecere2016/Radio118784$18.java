/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class Radio118784$18 implements Runnable {
    final Radio118784 activity;

    Radio118784$18(Radio118784 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
