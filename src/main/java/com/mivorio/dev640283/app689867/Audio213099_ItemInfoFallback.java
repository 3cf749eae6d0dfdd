/*
 * Runnable that closes the progress dialogs and shows the track-info dialog using only the item's
 * own title and description, with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev640283.app689867;

final class Audio213099_ItemInfoFallback
	implements Runnable
{
	Audio213099_ItemInfoFallback(Audio213099 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio213099.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		owner.dismissTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio213099.DIALOG_TRACK_INFO);
	}

	final Audio213099 owner;
	final AudioItem item;
}
