package com.mivorio.dev640283.app689867;

import android.widget.Toast;

final class Audio213099$19
	implements Runnable
{
	Audio213099$19(Audio213099 audio213099)
	{
		owner = audio213099;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and reports the failure with a long toast instead of showing the info
		// dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio213099 owner;
}
