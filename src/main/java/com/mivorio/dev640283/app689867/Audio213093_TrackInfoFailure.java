/*
 * Runs when track info can't be had: removes dialog 3 from the owner and shows a long toast saying
 * so.
 */
package com.mivorio.dev640283.app689867;

import android.widget.Toast;

final class Audio213093_TrackInfoFailure implements Runnable {
	final Audio213093 owner;

	Audio213093_TrackInfoFailure(Audio213093 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
