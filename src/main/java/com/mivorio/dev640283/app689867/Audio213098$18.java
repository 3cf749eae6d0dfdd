package com.mivorio.dev640283.app689867;

/**
 * Shows the track-info dialog for one item from its own title and description only, with every tag
 * field left blank.
 */
final class Audio213098$18
  implements Runnable
{
  final Audio213098 activity;
  final AudioItem item;

  Audio213098$18(Audio213098 paramAudio213098, AudioItem paramAudioItem)
  {
    this.activity = paramAudio213098;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.dismissTrackInfoProgress();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
