/*
 * Takes the TrackInfo looked up for one AudioItem and turns it into the track info dialog on the
 * Audio593145 it holds. It closes the loading dialog and copies the title and description from the
 * item. Artist, album and year come from the info, or are blanked when the info is null, and the
 * Shoutcast field is cleared in both cases. It then refreshes the views, marks the dialog as
 * showing and shows it.
 */
package com.dralerio.sholawathabib;

final class TrackInfoLoadedListener implements TrackInfoListener {
	TrackInfoLoadedListener(Audio593145 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio593145 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Replace the loading dialog (id 3) with the track info dialog (id 2).
		outer.removeDialog(Audio593145.DIALOG_GETTING_TRACK_INFO);
		outer.dismissTrackInfoLoading();

		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			// Clear values left from a previous track.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription =
			item.description;
		outer.updateTrackInfoViews();
		outer.trackInfoShowing = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio593145.DIALOG_TRACK_INFO);
	}
}
