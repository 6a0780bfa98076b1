package com.mivorio.dev453956.app919610;

import android.widget.Toast;

final class TrackInfoErrorTask
  implements Runnable
{
  TrackInfoErrorTask(Radio253425 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }

  final Radio253425 radio;
}
