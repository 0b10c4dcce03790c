/*
 * Removes dialog 3 and shows the unable_to_get_track_info message in a long toast over the owning
 * activity.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class Radio118758$18 implements Runnable
{
    final Radio118758 this$0;

    Radio118758$18(Radio118758 arg1)
    {
        this$0 = arg1;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
