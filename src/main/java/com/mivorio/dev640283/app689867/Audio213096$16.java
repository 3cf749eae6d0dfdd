package com.mivorio.dev640283.app689867;

/**
 * Shoutcast lookup callback for one audio item.
 */
final class Audio213096$16 implements RemoteInfoTask.ResultListener {
	final Audio213096 this$0;
	final AudioItem val$audioItem;

	Audio213096$16(Audio213096 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$audioItem = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.val$audioItem, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch(errorCode) {
		// Only codes -3 and -1 keep the stream uri as the last bad one; other errors are ignored.
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
