package com.mivorio.dev640283.app689867;

/**
 * Shoutcast lookup callback for one audio item.
 */
final class Audio213096_ShoutcastInfoListener implements RemoteInfoTask.ResultListener {
	/**
	 * Fixed for one lookup, so a late callback still refers to the item it was made for.
	 */
	final Audio213096 owner;
	final AudioItem item;

	Audio213096_ShoutcastInfoListener(Audio213096 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	/**
	 * The result goes to the owner's showTrackInfo with the item that was queried.
	 */
	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		switch(errorCode) {
		// Only HTTP-status and not-Shoutcast errors keep the stream uri as the last bad one; other
		// errors are ignored.
		case RemoteInfoTask.ERROR_HTTP_STATUS:
		case RemoteInfoTask.ERROR_NOT_SHOUTCAST:
			this.owner.lastBadHtml = streamUri;
			break;
		default:
			break;
		}
	}
}
