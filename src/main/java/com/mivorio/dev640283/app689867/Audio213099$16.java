package com.mivorio.dev640283.app689867;

final class Audio213099$16
	implements RemoteInfoTask.ResultListener
{
	Audio213099$16(Audio213099 audio213099, AudioItem audioitem)
	{
		owner = audio213099;
		item = audioitem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info)
	{
		// Hands the result back to the owning activity together with the item that was queried.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		// For error codes -3 and -1 the stream uri is kept on the owner; other codes are dropped.
		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;

		default:
			break;
		}
	}

	final Audio213099 owner;
	final AudioItem item;
}
