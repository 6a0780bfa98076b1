/*
 * Runnable that closes the getting-track-info dialog, saves recent info and prepares the tabs. It
 * then opens the track-info dialog using only the audio item's title and description, with the
 * artist, album, year and shoutcast fields blank, after loading track art and setting
 * showingTrackInfo.
 */
package com.mivorio.dev453956.app919610;

final class TrackInfoFallbackTask
  implements Runnable
{
  TrackInfoFallbackTask(Radio253425 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio253425.DIALOG_GETTING_TRACK_INFO);
    this.radio.saveRecentInfo();
    this.radio.prepareTrackInfoTabs();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.loadTrackArt();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(Radio253425.DIALOG_TRACK_INFO);
  }

  final Radio253425 radio;
  final AudioItem item;
}
