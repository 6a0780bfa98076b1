package com.mivorio.dev453956.app919610;

/**
 * Passes HtmlTrackInfoTask results on to Radio253425.
 */
final class TrackInfoListener implements HtmlTrackInfoTask.Listener
{
  TrackInfoListener(Radio253425 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStatsLoaded(ListenerStats stats)
  {
    this.radio.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only a page that is not a status page or a server that is unreachable records the URL in
    // lastBadUrl. Any other code is ignored.
    if (errorCode != HtmlTrackInfoTask.ERROR_NOT_A_STATUS_PAGE && errorCode != HtmlTrackInfoTask.ERROR_UNREACHABLE)
    {
      return;
    }
    this.radio.lastBadUrl = url;
  }

  final Radio253425 radio;
  final AudioItem item;
}
