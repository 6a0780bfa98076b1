package com.mivorio.dev453956.app919610;

/**
 * Fills the radio's track-info fields from the loaded details, then swaps the getting-track-info
 * dialog for the track-info dialog.
 * Null details leave artist, album and year blank.
 */
final class TrackInfoLoadCallback
  implements TrackDetailsListener
{
  TrackInfoLoadCallback(Radio253425 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackDetailsLoaded(TrackDetails details)
  {
    this.radio.removeDialog(Radio253425.DIALOG_GETTING_TRACK_INFO);
    this.radio.saveRecentInfo();
    this.radio.trackInfoTitle = this.item.title;
    if (details != null)
    {
      this.radio.trackInfoArtist = details.artist;
      this.radio.trackInfoAlbum = details.album;
      this.radio.trackInfoYear = details.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.loadTrackArt();
    this.radio.showingTrackInfo = true;
    // The fields are set before the tabs are prepared here. TrackInfoFallbackTask prepares the
    // tabs first.
    this.radio.prepareTrackInfoTabs();
    this.radio.showDialog(Radio253425.DIALOG_TRACK_INFO);
  }

  final Radio253425 radio;
  final AudioItem item;
}
