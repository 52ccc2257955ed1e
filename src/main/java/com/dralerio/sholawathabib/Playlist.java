/*
 * Holds an audio screen's tracks, decides which one plays next, and builds and persists such
 * lists. PlaylistBuilder makes a Playlist either straight from resource arrays or, on a worker
 * thread, by fetching each .m3u entry and inlining its tracks. PlaylistLoader writes a Playlist to
 * a private JSON file and reads it back, including the shuffle order and the current index. Inside
 * a Playlist, currentIndex is a list position while order maps play places to list positions;
 * placeOf and indexAt convert between the two, so previous and next work the same way in both
 * shuffle modes.
 */
package com.dralerio.sholawathabib;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * The tracks of an audio screen with the selected (current) track, a play order for shuffle and
 * the repeat mode that decides what follows the end of a track.
 * <p>
 * The id names the list: when the builder is given no id, the id is the asset folder
 * ("Audio593145/playlist_1"), so a screen that sets only the folder still gets the same id each
 * time, and a saved or expanded list is recognised as the same playlist.
 * <p>
 * Shuffle: {@link #shuffle()} makes a new random play order, with the current track first.
 * {@link #previous()} and {@link #next(AdvanceType)} follow that order while shuffleMode is
 * SHUFFLE and the list order otherwise. Indexes (getCurrentIndex, getItem, ...) are always list
 * positions, never places in the play order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the selection moves on: the user asked (MANUAL), or the current track ended. */
    public enum AdvanceType { MANUAL, TRACK_ENDED }

    /** AUTOMATIC: the screen builds or loads the list itself, without the user asking. */
    public enum LoadMode { AUTOMATIC }

    private static final Random random = new Random();

    /** Results of isIdenticalTo, kept until clearCompareCache(); weak, so lists can go. */
    private static final Map<Playlist, Map<Playlist, Boolean>> compareCache = new WeakHashMap<>();

    public String id;
    public String title;
    public String artist;
    public String year;
    public String album;
    public String artwork;
    public String assetFolder;
    /** The screen that owns the list, and how it gets it; kept with the list when saved. */
    public String ownerClassName;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; nothing in this class changes it afterwards.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Never changes after construction: the builder and the loader hand in the list, and nothing
     * here adds or removes tracks, so order's length always matches it.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: order[k] is the list index of the k-th track to play. */
    private final int[] order;
    /**
     * Always -1 or a valid list position. setCurrentIndex enforces this, and previous and next
     * only assign positions taken from indexAt.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order 0..n-1, which is also what SEQUENTIAL plays, so a list that
     * was never shuffled plays the same sequence in either mode.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when a "playlist" entry with a file is among the arrays, so a manager must expand it. */
    static boolean isExpandable(Context c, int typesRes, int filesRes) {
        // Pairs the two arrays by position and stops at the shorter one. A playlist entry with an
        // empty file name does not count.
        String[] types = c.getResources().getStringArray(typesRes);
        String[] files = c.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the isIdenticalTo results, for lists that changed since they were compared. */
    static void clearCompareCache() {
        synchronized (compareCache) {
            compareCache.clear();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list selects none (-1). */
    public void setCurrentIndex(int index) {
        // Example: on a 5-track list, 7 and -3 both become -1 rather than being clamped to an end.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false even while nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Selects the track before the current one in play order; from the first (or none) the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // Example, SEQUENTIAL with 4 tracks: current 2 gives place 2 and selects index 1.
            // Current 0 or -1 gives place 0 or -1, both at most 0, so the selection wraps to place
            // 3.
            int place = placeOf(currentIndex);
            currentIndex = indexAt(place <= 0 ? items.size() - 1 : place - 1);
        }
    }

    /**
     * Selects the next track in play order and tells whether a track is selected to play now.
     * MANUAL always moves on, from the last track to the first (from none to the first). When the
     * track ended (TRACK_ENDED) the repeat mode decides: ONE_TRACK keeps the current index,
     * ALL_TRACKS moves on like MANUAL, and OFF stops at the end: after the last track it returns
     * false and leaves the index on the last track, so the player stops there.
     */
    public boolean next(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // The currentIndex check stops repeat-one from reporting a track when none is selected;
        // that case falls through and selects the first track in play order.
        if (type == AdvanceType.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // placeOf(-1) is -1 in both modes, because no order entry is -1, so from no selection this
        // lands on place 0. Example, 3 tracks, OFF, current at place 2: place becomes 3, so
        // TRACK_ENDED returns false while MANUAL wraps to place 0.
        int place = placeOf(currentIndex) + 1;
        if (place >= items.size()) {
            if (type == AdvanceType.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            place = 0;
        }
        currentIndex = indexAt(place);
        return true;
    }

    /**
     * Makes a new random play order. The current track leads it, so every other track plays
     * before the current one comes round again.
     */
    public void shuffle() {
        // A Fisher-Yates pass: each place i swaps with a random place in 0..i, giving every order
        // an equal chance.
        for (int i = order.length - 1; i > 0; i--) {
            swap(i, random.nextInt(i + 1));
        }
        // Then the current track is swapped to place 0. With no selection (-1) this step is
        // skipped and the order stays fully random.
        for (int k = 0; currentIndex != -1 && k < order.length; k++) {
            if (order[k] == currentIndex) {
                swap(0, k);
            }
        }
    }

    private void swap(int a, int b) {
        int t = order[a];
        order[a] = order[b];
        order[b] = t;
    }

    /** The place of a list index in the play order; -1 for none. */
    private int placeOf(int index) {
        // In SEQUENTIAL mode place and index are the same number, so order is ignored even if it
        // holds an earlier shuffle; switching back to SHUFFLE resumes that old order.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * The inverse of placeOf. The place must be within 0..size-1, because in SHUFFLE it indexes
     * order directly.
     */
    private int indexAt(int place) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[place] : place;
    }

    /** The same list by id (one may be a reloaded or expanded copy of the other); false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists with null ids are never the same, not even a list compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same id, same tracks, same play order; the result is kept until clearCompareCache(). */
    public boolean isIdenticalTo(Playlist other) {
        if (other == null) {
            return false;
        }
        synchronized (compareCache) {
            // Answers are cached per pair and per direction: a.isIdenticalTo(b) and
            // b.isIdenticalTo(a) are stored separately.
            Map<Playlist, Boolean> results = compareCache.get(this);
            if (results == null) {
                results = new WeakHashMap<>();
                compareCache.put(this, results);
            }
            Boolean identical = results.get(other);
            if (identical == null) {
                // The other == this test makes a list identical to itself even with a null id, the
                // one case isSamePlaylist alone would reject.
                identical = other == this || isSamePlaylist(other) && hasSameOrder(other);
                results.put(other, identical);
            }
            return identical;
        }
    }

    /** The same tracks, played in the same order (as each list's shuffle mode plays them). */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < items.size(); k++) {
            // Compares place by place, and each list maps the place through its own mode. So a
            // shuffled list and a sequential list whose tracks line up in the same sequence count
            // as the same order.
            if (!AudioItem.areSame(getItem(indexAt(k)), other.getItem(other.indexAt(k)))) {
                return false;
            }
        }
        return true;
    }

    /** -1 when no track matches. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first matching position; later duplicates are never reached.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no track has the uri. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The null check sits inside the loop, so a null uri scans the whole list and returns
            // -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist: a screen's from its four track arrays (addTracks with resource ids), or a
     * manager's expanded one from the same arrays as strings (addTracks with string arrays, on a
     * worker thread: it fetches each "playlist" entry's .m3u list over HTTP and turns its entries
     * into remote "audio" tracks). cancel() stops an expansion from another thread.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until the string-array addTracks starts. Only RUNNING moves on to DONE or
         * FAILED, while cancel() forces CANCELLED from any state, so even a finished builder can
         * still be made to build null.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Null: the playlist's id is the asset folder. */
        public String id;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String artist;
        public String year;
        public String album;
        public String artwork;
        public String assetFolder;

        private final String title;
        /**
         * Filled by addTracks and expand. build() copies this list, so tracks added later never
         * reach an already built Playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        /**
         * The connection expand() is reading. It is volatile so that cancel() on another thread
         * sees it and can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /** A screen's builder; its title is the app's name. */
        public PlaylistBuilder(Context c) {
            // The id stays null here, so unless id is set later the built playlist is named by
            // assetFolder.
            this(null, c.getString(R.string.app_name));
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays as they are; nothing is fetched. */
        public PlaylistBuilder addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = c.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(typesRes);
            // The files array sets the count. Shorter titles, descriptions or types arrays give
            // nulls for the missing entries, through track().
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the tracks, with each "playlist" entry replaced by the tracks of its .m3u list. A
         * list that can't be had makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a PENDING builder starts. A builder cancelled before this call stays CANCELLED
            // and builds null. A second call finds DONE, so the loop never runs and nothing is
            // added.
            moveOn(State.PENDING, State.RUNNING);
            // The state check ends the loop after a failed or cancelled expansion, so no further
            // lists are fetched.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem item = track(files, titles, descriptions, types, i);
                if (item.type != AudioItem.TrackType.PLAYLIST) {
                    items.add(item);
                } else {
                    try {
                        expand(item);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Leaves a CANCELLED state alone. A cancel() that disconnects mid-read
                        // also arrives here as an IOException but still counts as cancelled.
                        moveOn(State.RUNNING, State.FAILED);
                    }
                }
            }
            // Only moves on from RUNNING, so FAILED and CANCELLED survive to build().
            moveOn(State.RUNNING, State.DONE);
            return this;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // Example: with 3 files and 2 titles, entry 2 gets a null title, and a missing type is
            // passed to TrackType.parse as null.
            return new AudioItem(files[i], i < titles.length ? titles[i] : null,
                    i < descriptions.length ? descriptions[i] : null,
                    AudioItem.TrackType.parse(i < types.length ? types[i] : null));
        }

        /** Adds the entries of an .m3u list; #EXTINF gives the next entry's title. */
        private void expand(AudioItem list) throws IOException {
            URL url = new URL(list.uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Published before the blocking calls, so cancel() can disconnect while the response
            // is still awaited.
            connection = conn;
            try {
                // Any status other than 200 fails the whole expansion, other 2xx codes included.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(list.uri + ": HTTP " + conn.getResponseCode());
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String title = null;
                // Reading stops as soon as the state leaves RUNNING. Tracks already added from
                // this list stay in items, but build() returns null anyway.
                for (String line = in.readLine(); line != null && state == State.RUNNING; line = in.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:215,Name" gives "Name". Without a comma, indexOf is
                        // -1, so substring(0) keeps the whole line, tag included, as the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative entry is resolved against the list's own URL. Without an
                        // #EXTINF the title falls back to the part after the last slash, and each
                        // title applies to one entry only.
                        String uri = new URL(url, line).toString();
                        items.add(new AudioItem(uri, title != null ? title : uri.substring(uri.lastIndexOf('/') + 1),
                                list.description, AudioItem.TrackType.AUDIO));
                        title = null;
                    }
                }
            } finally {
                // Cleared so that a later cancel() has no finished connection to disconnect.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Synchronized with cancel(), so the check and the write happen as one step and can't
         * overwrite a CANCELLED set at the same moment.
         */
        private synchronized void moveOn(State from, State to) {
            if (state == from) {
                state = to;
            }
        }

        /** Stops an expansion, also one waiting on the network; build() then returns null. */
        public synchronized void cancel() {
            // Set first so that the reading loops stop at their next check even when no connection
            // is open.
            state = State.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** No expansion has started yet. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Null when an expansion failed or was cancelled. */
        public Playlist build() {
            // A builder used only with the resource addTracks is still PENDING here and builds
            // normally.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist(new ArrayList<>(items));
            // Example: with no id and assetFolder "Audio593145/playlist_1", that folder becomes
            // the id. With both null the id is null, and isSamePlaylist then matches nothing.
            p.id = id != null ? id : assetFolder;
            p.title = title;
            p.artist = artist;
            p.year = year;
            p.album = album;
            p.artwork = artwork;
            p.assetFolder = assetFolder;
            p.ownerClassName = ownerClassName;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // The new list has no current track yet (-1), so this shuffle leaves the order fully
            // random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files dir:
     * {"timestamp": save time in ms, "playlist": {...the list, its modes, current index, play
     * order and tracks}}. The playback state is not saved; a loaded list is Stopped.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /** Set to CANCELLED from another thread to drop a load. */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the loaded file was saved, or when save() saved it (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is absent, IOException when it is unreadable. */
        public void load(Context c, String filename) throws IOException {
            // A loader that isn't PENDING, because it was used before or cancelled, still opens
            // the file but parses nothing, so playlist and timestamp keep their earlier values.
            moveOn(LoaderState.PENDING, LoaderState.RUNNING);
            try (InputStream in = c.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel between chunks stops the reading, and the partial bytes are then never
                // parsed.
                for (int n = in.read(buffer); n != -1 && state == LoaderState.RUNNING; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.RUNNING) {
                    // Bytes are decoded only once the file is complete, because a multi-byte UTF-8
                    // character may straddle two chunks.
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json.getJSONObject("playlist"));
                }
                moveOn(LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException | IOException e) {
                moveOn(LoaderState.RUNNING, LoaderState.ERROR);
                // JSON errors leave as an IOException with the JSONException as its cause, so
                // callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public void save(Context c, String filename) throws IOException {
            moveOn(LoaderState.PENDING, LoaderState.RUNNING);
            // MODE_PRIVATE replaces an earlier save of the same name rather than appending to it.
            try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // Taken before writing and kept on the loader, so the caller can read the time
                // that was stored.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes("UTF-8"));
                moveOn(LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException | IOException e) {
                moveOn(LoaderState.RUNNING, LoaderState.ERROR);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private synchronized void moveOn(LoaderState from, LoaderState to) {
            if (state == from) {
                state = to;
            }
        }

        /** The loaded playlist (the one given to save). */
        public Playlist getPlaylist(Context c) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * Order matters: toJson pairs these keys by position with the values array it builds for
         * each track.
         */
        private static final String[] TRACK_KEYS = {"uri", "title", "description", "artist", "album", "year"};

        private static JSONObject toJson(Playlist p) throws JSONException {
            // org.json's put with a null value leaves the key out. So absent fields come back as
            // null through optString, and loadMode through the has check in fromJson.
            JSONObject json = new JSONObject()
                    .put("id", p.id).put("title", p.title).put("artist", p.artist).put("year", p.year)
                    .put("album", p.album).put("artwork", p.artwork).put("assetFolder", p.assetFolder)
                    .put("ownerClassName", p.ownerClassName)
                    .put("loadMode", p.loadMode != null ? p.loadMode.name() : null)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                // The order is saved even in SEQUENTIAL mode, so after a reload a switch to
                // SHUFFLE resumes the same order.
                order.put(p.order[i]);
                AudioItem item = p.items.get(i);
                String[] values = {item.uri, item.title, item.description, item.artist, item.album, item.year};
                JSONObject track = new JSONObject().put("type", item.type.name());
                for (int k = 0; k < TRACK_KEYS.length; k++) {
                    track.put(TRACK_KEYS[k], values[k]);
                }
                tracks.put(track);
            }
            return json.put("order", order).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            JSONArray order = json.getJSONArray("order");
            // Sized by the track count, so an order array shorter than the tracks array throws
            // JSONException.
            for (int k = 0; k < p.order.length; k++) {
                p.order[k] = order.getInt(k);
            }
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.artist = json.optString("artist", null);
            p.year = json.optString("year", null);
            p.album = json.optString("album", null);
            p.artwork = json.optString("artwork", null);
            p.assetFolder = json.optString("assetFolder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.loadMode = json.has("loadMode") ? LoadMode.valueOf(json.getString("loadMode")) : null;
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Goes through setCurrentIndex, so a saved index outside the list is restored as -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }
}
