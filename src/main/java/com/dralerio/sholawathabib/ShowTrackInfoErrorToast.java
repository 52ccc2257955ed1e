/*
 * A Runnable that closes the getting-track-info dialog on the Audio593145 it holds and shows a
 * long toast saying the track info could not be fetched.
 */
package com.dralerio.sholawathabib;

import android.widget.Toast;

final class ShowTrackInfoErrorToast implements Runnable {
	ShowTrackInfoErrorToast(Audio593145 outer) {
		this.outer = outer;
	}

	final Audio593145 outer;

	@Override
	public final void run() {
		// Close the loading dialog.
		outer.removeDialog(Audio593145.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
