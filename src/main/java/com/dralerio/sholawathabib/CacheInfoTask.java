/*
 * Reads a track's tags in doInBackground and hands the result, or null on failure, to the listener
 * in onPostExecute.
 */
package com.dralerio.sholawathabib;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a cached or remote track: a local file path, or an http(s) URL that the
 * retriever streams. The listener gets null when the track can't be read.
 */
final class CacheInfoTask extends TrackInfoTask<String, TrackInfo> {
	CacheInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	final TrackInfoListener listener;

	@Override
	protected final TrackInfo doInBackground(String... params) {
		String source = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Remote sources go through the overload that takes request headers, here an empty
			// map.
			if (source.startsWith("http://") || source.startsWith("https://")) {
				retriever.setDataSource(source, new HashMap<String, String>());
			} else {
				retriever.setDataSource(source);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected final void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
