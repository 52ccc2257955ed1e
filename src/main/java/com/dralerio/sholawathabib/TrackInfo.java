/*
 * Carries the title, artist, album and year of one track as immutable strings.
 */
package com.dralerio.sholawathabib;

/**
 * The tags of one track. A tag the file doesn't have is null.
 */
final class TrackInfo {
	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	final String title;
	final String artist;
	final String album;
	final String year;
}
