/*
 * Fills the owner's track-info fields from the item alone: its title and description, with artist,
 * album, year and the Shoutcast field left blank. It then calls updateTrackInfoViews, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev640283.app689867;

final class Audio213096_ItemInfoFallback implements Runnable {
	final Audio213096 owner;
	final AudioItem item;

	Audio213096_ItemInfoFallback(Audio213096 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.dismissTrackInfoProgress();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The views are updated before dialog 2 opens, so the dialog shows this item's values and
		// not leftovers from an earlier track.
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
