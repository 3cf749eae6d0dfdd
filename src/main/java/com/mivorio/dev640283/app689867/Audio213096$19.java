package com.mivorio.dev640283.app689867;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports failure with a long toast.
 */
final class Audio213096$19 implements Runnable {
	final Audio213096 this$0;

	Audio213096$19(Audio213096 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
