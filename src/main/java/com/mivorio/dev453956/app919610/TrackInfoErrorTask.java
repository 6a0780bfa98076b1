/*
 * Runnable that closes the getting-track-info dialog on the given radio, then shows a long toast
 * saying track info could not be loaded.
 */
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
    this.radio.removeDialog(Radio253425.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio253425 radio;
}
