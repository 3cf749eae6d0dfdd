package com.mivorio.dev640283.app689867;

/**
 * Shows the item's title and description with tag data once the lookup finishes.
 */
final class Audio213093$17 implements TrackInfoListener {
	final Audio213093 this$0;
	final AudioItem val$audioItem;

	Audio213093$17(Audio213093 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes the progress dialog before the info dialog is shown.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		if(null != trackInfo) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.dismissTrackInfoProgress();
		this.this$0.showDialog(2);
	}
}
