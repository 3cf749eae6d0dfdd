package com.mivorio.dev640283.app689867;

final class Audio213099$18
	implements Runnable
{
	Audio213099$18(Audio213099 audio213099, AudioItem audioitem)
	{
		owner = audio213099;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}

	final Audio213099 owner;
	final AudioItem item;
}
