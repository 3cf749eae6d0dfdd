/*
 * Fills the activity's track-info fields from the audio item alone, blanking artist, album, year
 * and shoutcast, then swaps the progress dialog for the track-info dialog.
 */
package com.mivorio.dev640283.app689867;

final class Audio213098_ItemInfoFallback
  implements Runnable
{
  final Audio213098 activity;
  final AudioItem item;

  Audio213098_ItemInfoFallback(Audio213098 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio213099.DIALOG_GETTING_TRACK_INFO);
    this.activity.clearTrackInfo();
    this.activity.dismissTrackInfoProgress();
    // All fields are set before updateTrackInfoViews, so the refreshed views show the item's data
    // before showingTrackInfo is set and the dialog opens.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio213099.DIALOG_TRACK_INFO);
  }
}
