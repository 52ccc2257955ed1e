package com.dralerio.sholawathabib;

/**
 * Receives the tags read by AssetInfoTask or CacheInfoTask, on the main thread.
 */
interface TrackInfoListener {
	/** info is null when the track could not be read. */
	void onTrackInfo(TrackInfo info);
}
