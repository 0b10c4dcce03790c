/*
 * Closes the progress dialog with id 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.renlavik.radiopetrecere2016;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable
{
  final Radio118756 this$0;

  NoTrackInfoRunnable(Radio118756 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
