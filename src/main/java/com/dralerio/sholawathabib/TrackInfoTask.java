/*
 * Gives the lookups two shared helpers around MediaMetadataRetriever: readTags turns its metadata
 * into a TrackInfo, and release frees the retriever.
 */
package com.dralerio.sholawathabib;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. The screens keep whichever lookup runs in one field so that
 * they can cancel it. Each lookup hands its result to its listener in onPostExecute, on the main
 * thread; a cancelled task calls nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/** Reads title, artist, album and year from a retriever whose data source is set. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a missing key, which matches TrackInfo's rule for
		// absent tags.
		return new TrackInfo(
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		// Failures while releasing are dropped, so cleanup in a finally block cannot replace the
		// lookup's own result or error.
		try {
			retriever.release();
		} catch (IOException | RuntimeException ignored) {
		}
	}
}
