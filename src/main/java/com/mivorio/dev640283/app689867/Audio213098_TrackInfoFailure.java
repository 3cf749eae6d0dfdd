/*
 * Runs when track info for the Audio213098 screen can't be had: it removes the getting-track-info
 * dialog and then shows a long toast saying so.
 */
package com.mivorio.dev640283.app689867;

import android.widget.Toast;

final class Audio213098_TrackInfoFailure
  implements Runnable
{
  final Audio213098 activity;

  Audio213098_TrackInfoFailure(Audio213098 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio213099.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
