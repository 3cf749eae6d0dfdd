/*
 * Runnable that removes the progress dialog and shows a long toast saying that track info could
 * not be fetched.
 */
package com.mivorio.dev640283.app689867;

import android.widget.Toast;

final class Audio213099_TrackInfoFailure
	implements Runnable
{
	Audio213099_TrackInfoFailure(Audio213099 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio213099.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio213099 owner;
}
