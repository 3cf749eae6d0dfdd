/*
 * Fills the owning activity's track-info fields from a TrackInfo result, taking title and
 * description from the item. A null result leaves artist, album and year empty, and shoutcast is
 * always empty. It then refreshes the views, closes the progress and shows the track-info dialog.
 */
package com.mivorio.dev640283.app689867;

final class Audio213099_TagInfoListener
	implements TrackInfoListener
{
	Audio213099_TagInfoListener(Audio213099 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio213099.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.dismissTrackInfoProgress();
		owner.showDialog(Audio213099.DIALOG_TRACK_INFO);
	}

	final Audio213099 owner;
	final AudioItem item;
}
