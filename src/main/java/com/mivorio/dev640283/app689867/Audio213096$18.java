package com.mivorio.dev640283.app689867;

/**
 * Fallback that shows only the item's own title and description.
 */
final class Audio213096$18 implements Runnable {
	final Audio213096 this$0;
	final AudioItem val$audioItem;

	Audio213096$18(Audio213096 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$audioItem = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.dismissTrackInfoProgress();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
