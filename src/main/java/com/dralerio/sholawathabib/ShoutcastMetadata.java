/*
 * Holds one parsed status page as immutable fields; the screens read the numbers directly and the
 * title through getSongTitle.
 */
package com.dralerio.sholawathabib;

/**
 * The figures of a Shoutcast server's /7.html status page. empty() is the one instance that
 * stands for "no metadata"; the screens compare it by identity.
 */
final class ShoutcastMetadata {
	/**
	 * Created once, so every caller of empty() gets the same object, and an identity check tells
	 * "no metadata" apart from a real page of zeros.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	ShoutcastMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as empty, which getSongTitle relies on.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	final int currentListeners;
	/** Not 0 when the server is online. */
	final int serverStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String songTitle;

	static ShoutcastMetadata empty() {
		return EMPTY;
	}

	/** Never null; empty when the server sends no title. */
	String getSongTitle() {
		return songTitle;
	}
}
