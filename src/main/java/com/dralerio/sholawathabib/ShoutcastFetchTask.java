/*
 * doInBackground runs on a worker thread. It fetches the status page through fetch, cuts out the
 * text between the body tags and parses it, storing the URL and an error code in fields and
 * returning null on any failure. onPostExecute reads those fields back on the main thread after
 * the background step has ended. A failed lookup reports onError and then always onMetadata as
 * well, so the callback is never left waiting.
 */
package com.dralerio.sholawathabib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast status page /7.html from the host of a live stream's URL. Its body holds
 * seven comma-separated fields: current listeners, server status, peak listeners, max listeners,
 * unique listeners, bitrate and the song title, which may itself hold commas. For example
 * "3,1,12,100,2,128,Artist, Song" gives 3 listeners, online, ... and the title "Artist, Song".
 */
final class ShoutcastFetchTask extends TrackInfoTask<String, ShoutcastMetadata> {
	/** Called on the main thread. */
	interface Callback {
		void onMetadata(ShoutcastMetadata metadata);

		/**
		 * The status page of the stream at url failed. errorId is -1 when the page could not be
		 * fetched (bad URL, connection or HTTP error), -3 when its content can't be parsed.
		 * onMetadata(ShoutcastMetadata.empty()) follows, so the stream is shown without figures.
		 */
		void onError(String url, int errorId);
	}

	static final int ERROR_FETCH = -1;
	static final int ERROR_PARSE = -3;
	private static final int TIMEOUT_MS = 5000;

	ShoutcastFetchTask(Callback callback) {
		this.callback = callback;
	}

	final Callback callback;
	private String url;
	private int errorId;

	@Override
	protected final ShoutcastMetadata doInBackground(String... params) {
		url = params[0];
		String page;
		try {
			// Resolving the absolute path /7.html against the stream URL keeps its scheme, host
			// and port and replaces its path and query. A malformed URL throws
			// MalformedURLException, an IOException, and so counts as a fetch error.
			page = fetch(new URL(new URL(url), "/7.html"));
		} catch (IOException | RuntimeException e) {
			errorId = ERROR_FETCH;
			return null;
		}
		String lower = page.toLowerCase(Locale.ROOT);
		// Tags are found in a lower-cased copy so that upper-case tags match too; the offsets
		// found there are then used to cut page itself.
		int start = lower.indexOf("<body>");
		// The end tag is searched only after the start tag; when start is -1 the search begins at
		// 0, but the check below rejects that case anyway.
		int end = lower.indexOf("</body>", start + 1);
		String[] fields = start < 0 || end < 0 ? new String[0]
				: page.substring(start + "<body>".length(), end).split(",", 7);
		// A body with fewer than seven fields, e.g. "3,1,12", gives a shorter array and ends as a
		// parse error.
		if (fields.length == 7) {
			try {
				// Each number is trimmed before parsing, so " 128 " is accepted; a non-numeric
				// field throws NumberFormatException and falls through to the parse error.
				return new ShoutcastMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
						number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
			} catch (NumberFormatException ignored) {
			}
		}
		errorId = ERROR_PARSE;
		return null;
	}

	@Override
	protected final void onPostExecute(ShoutcastMetadata metadata) {
		// null is the only failure signal from doInBackground; errorId tells which step failed.
		if (metadata == null) {
			callback.onError(url, errorId);
			metadata = ShoutcastMetadata.empty();
		}
		callback.onMetadata(metadata);
	}

	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}

	private static String fetch(URL page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			// Five-second timeouts bound a silent server, so the lookup ends with a fetch error
			// instead of hanging.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers answer /7.html only to browser-like clients.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Only 200 is accepted; any other code becomes a fetch error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The page is decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			// Also runs when reading the response code or the body throws.
			connection.disconnect();
		}
	}
}
