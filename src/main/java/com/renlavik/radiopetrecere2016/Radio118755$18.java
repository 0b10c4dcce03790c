/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class Radio118755$18 implements Runnable {

    final Radio118755 owner;


    Radio118755$18(Radio118755 radio) {

        owner = radio;
    }
    

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }


}
