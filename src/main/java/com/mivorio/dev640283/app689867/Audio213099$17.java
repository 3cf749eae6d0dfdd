package com.mivorio.dev640283.app689867;

final class Audio213099$17
	implements TrackInfoListener
{
	Audio213099$17(Audio213099 audio213099, AudioItem audioitem)
	{
		owner = audio213099;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Closes dialog 3 before the info dialog opens.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			// Empty strings rather than null, so the dialog shows blank fields when no info came
			// back.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.dismissTrackInfoProgress();
		// The track fields must be filled before dialog 2 is shown, since it displays them.
		owner.showDialog(2);
	}

	final Audio213099 owner;
	final AudioItem item;
}
