/*
 * Receives the result of a track-info lookup for one audio item and shows it. Title and
 * description always come from the item, while artist, album and year come from the lookup when it
 * returns one. The activity's fields are filled and its views refreshed before the track-info
 * dialog replaces the progress dialog.
 */
package com.mivorio.dev640283.app689867;

final class Audio213098_TagInfoListener
  implements TrackInfoListener
{
  final Audio213098 activity;
  final AudioItem item;

  Audio213098_TagInfoListener(Audio213098 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio213099.DIALOG_GETTING_TRACK_INFO);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, which matches what Audio213098_ItemInfoFallback
    // shows.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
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
    this.activity.showDialog(Audio213099.DIALOG_TRACK_INFO);
  }
}
