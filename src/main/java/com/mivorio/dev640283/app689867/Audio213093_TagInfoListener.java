/*
 * Takes the tags read for one item and copies them into the owner's track-info fields. Title and
 * description always come from the item itself, and the Shoutcast field is always cleared before
 * dialog 2 is shown.
 */
package com.mivorio.dev640283.app689867;

final class Audio213093_TagInfoListener implements TrackInfoListener {
	final Audio213093 owner;
	final AudioItem item;

	Audio213093_TagInfoListener(Audio213093 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// AssetTrackInfoTask passes null when it can't read the file; artist, album and year are
		// then blanked.
		if(null != trackInfo) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.dismissTrackInfoProgress();
		this.owner.showDialog(2);
	}
}
