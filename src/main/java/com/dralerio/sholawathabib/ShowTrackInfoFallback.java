package com.dralerio.sholawathabib;

/**
 * Shows dialog 2 with only the item's title and description. Unlike TrackInfoLoadedListener, it
 * calls prepareTrackInfoDialog() before setting the fields.
 */
final class ShowTrackInfoFallback implements Runnable {
	ShowTrackInfoFallback(Audio593145 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio593145 outer;
	final AudioItem item;

	@Override
	public final void run() {
		// Replace the loading dialog (id 3) with the track info dialog (id 2).
		outer.removeDialog(Audio593145.DIALOG_GETTING_TRACK_INFO);
		outer.dismissTrackInfoLoading();

		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// Previous values should not show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription =
			item.description;
		outer.updateTrackInfoViews();
		outer.trackInfoShowing = true;
		outer.showDialog(Audio593145.DIALOG_TRACK_INFO);
	}
}
