/*
 * Reads a track's metadata off the main path: the asset descriptor goes into a
 * MediaMetadataRetriever, the tags are read, and the result is passed to the listener in
 * onPostExecute.
 */
package com.dralerio.sholawathabib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor, which it closes afterwards. The
 * listener gets null when the asset can't be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	final TrackInfoListener listener;

	@Override
	protected final TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			// The close happens in finally, so the descriptor is let go after a successful read
			// and after a failed one alike; a failing close is ignored because the result is
			// already decided.
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected final void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
