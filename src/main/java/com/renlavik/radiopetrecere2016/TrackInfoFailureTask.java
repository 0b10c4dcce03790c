/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Radio118935 activity;

    TrackInfoFailureTask(Radio118935 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
