package com.mivorio.dev640283.app689867;

/**
 * Remote lookup callback for one item: a result goes to the owner, and some errors keep the stream
 * uri.
 */
final class Audio213099_ShoutcastInfoListener
	implements RemoteInfoTask.ResultListener
{
	Audio213099_ShoutcastInfoListener(Audio213099 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info)
	{
		// Hands the result back to the owning activity together with the item that was queried.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String streamUri, int errorCode)
	{
		switch (errorCode)
		{
		// For HTTP-status and not-Shoutcast errors the stream uri is kept on the owner; other codes
		// are dropped.
		case RemoteInfoTask.ERROR_HTTP_STATUS:
		case RemoteInfoTask.ERROR_NOT_SHOUTCAST:
			owner.lastBadHtml = streamUri;
			break;

		default:
			break;
		}
	}

	final Audio213099 owner;
	final AudioItem item;
}
