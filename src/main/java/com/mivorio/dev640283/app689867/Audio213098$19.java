package com.mivorio.dev640283.app689867;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio213098$19
  implements Runnable
{
  final Audio213098 activity;

  Audio213098$19(Audio213098 paramAudio213098)
  {
    this.activity = paramAudio213098;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
