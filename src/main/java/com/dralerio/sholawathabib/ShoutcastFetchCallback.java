/*
 * Sends the result of a Shoutcast metadata fetch for one AudioItem back to the Audio593145 it
 * holds: metadata goes to showTrackInfo, and a parse or fetch failure stores the URL in
 * lastFailedUrl, while other error codes are ignored.
 */
package com.dralerio.sholawathabib;

final class ShoutcastFetchCallback implements ShoutcastFetchTask.Callback {
	ShoutcastFetchCallback(Audio593145 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio593145 outer;
	final AudioItem item;

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorId) {
		// Remember the URL that failed for these error codes.
		if (errorId == ShoutcastFetchTask.ERROR_PARSE || errorId == ShoutcastFetchTask.ERROR_FETCH) {
			outer.lastFailedUrl = url;
		}
	}
}
