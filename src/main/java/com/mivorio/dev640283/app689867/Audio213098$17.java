package com.mivorio.dev640283.app689867;

/**
 * Shows the track-info dialog for one item once its track tags are read, with blank tag fields if
 * none were found.
 */
final class Audio213098$17
  implements TrackInfoListener
{
  final Audio213098 activity;
  final AudioItem item;

  Audio213098$17(Audio213098 paramAudio213098, AudioItem paramAudioItem)
  {
    this.activity = paramAudio213098;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed and old fields cleared before the new values go in, so nothing from a
    // previous track remains.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // The title and description always come from the item, not from the tags.
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.dismissTrackInfoProgress();
    // Views are updated and the progress dialog hidden before dialog 2 is shown.
    this.activity.showDialog(2);
  }
}
