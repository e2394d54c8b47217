package com.ixlerel.dev21732.app674041;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes that decide
 * which track comes next.
 */
public class Playlist {

    private static final String TAG = "Playlist";
    private static final String PODCAST = "podcast";
    private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    /**
     * One Random for every playlist; only shuffle draws from it.
     */
    private static final Random random = new Random();

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum UpdateMode {AUTOMATIC}

    /** Who asks for the next track: the user, or the service when a track has ended. */
    public enum Advance {MANUAL, AUTOMATIC}

    public String playlistId;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    // The entries an expander built the playlist from (before podcast feeds were expanded); the
    // store does not save them.
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] types;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex keeps it a valid index or -1.
     */
    private int currentIndex = -1;
    // The play order in SHUFFLE mode: the item indexes in a random order.
    private int[] order;

    Playlist() {
    }

    /**
     * The expander and the store build playlists on a manager's worker thread and publish them
     * under the class lock; this makes what they built visible to the calling thread.
     */
    public static synchronized void sync() {
    }

    /** True when the track types hold a podcast entry with a feed URL: its feed must be read. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the end of the shorter array.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A podcast entry with an empty file does not count.
            if (PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track rather than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicate tracks the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfLocation(String location) {
        if (location == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            // Exact string match; the first match wins.
            if (location.equals(items.get(i).location)) {
                return i;
            }
        }
        return -1;
    }

    /** The cache key of the track at index: its location. */
    public String getEntryKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.location : null;
    }

    /** The same playlist, possibly another instance of it: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null
                && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
    }

    /** This very object. */
    public boolean matches(Object other) {
        // Identity only, unlike isSamePlaylist.
        return other == this;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        // playOrder(false) never shuffles, so comparing changes neither playlist. Both arrays have
        // the item count as their length.
        int[] playOrder = playOrder(false);
        int[] otherOrder = other.playOrder(false);
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] != otherOrder[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track leads it, so every other track plays once
     * before the order ends.
     */
    public void shuffle() {
        int size = items.size();
        order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // Fisher-Yates shuffle. j is in 0..i, so every order is equally likely.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // -1 when there is no current track, which leaves the shuffled order as it is. Position 0
        // already leads.
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            // Example: order [2, 0, 1] with current track 0 at position 1 becomes [0, 2, 1].
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the next track of the play order and returns it. Repeating one track, the service's
     * AUTOMATIC advance stays on the current track, while a MANUAL one moves on. Past the last
     * track the order starts again when repeat is on; with repeat OFF it returns null and the
     * current track stays. Without a current track it goes to the first track.
     */
    public AudioItem next(Advance advance) {
        // Only an AUTOMATIC advance with a current track repeats it. It returns without calling
        // step.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        return step(1);
    }

    /** Moves to the track before the current one in the play order, by the rules of next. */
    public AudioItem previous() {
        return step(-1);
    }

    private AudioItem step(int direction) {
        // An empty playlist gives null, and the current index is left as it was.
        if (items.isEmpty()) {
            return null;
        }
        int[] playOrder = playOrder(true);
        int position = positionOf(playOrder, currentIndex);
        // With no current track, or one missing from the order, this takes the first track of the
        // play order: order[0] when shuffled.
        if (position == -1) {
            position = 0;
        } else {
            position += direction;
            if (position < 0 || position >= playOrder.length) {
                // With ONE_TRACK a MANUAL advance wraps here like ALL_TRACKS.
                if (repeatMode == RepeatMode.OFF) {
                    return null;
                }
                // Java's % keeps the sign, so length is added first. With 3 tracks, -1 becomes 2
                // and 3 becomes 0.
                position = (position + playOrder.length) % playOrder.length;
            }
        }
        currentIndex = playOrder[position];
        return items.get(currentIndex);
    }

    // In SHUFFLE mode the shuffled order (made first when asked to), otherwise the list order.
    private int[] playOrder(boolean makeShuffled) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Shuffles only when there is no order or it is stale, so the order stays fixed while
            // the items stay the same.
            if (makeShuffled && (order == null || order.length != items.size())) {
                shuffle();
            }
            // With makeShuffled false, a missing or stale order falls back to list order.
            if (order != null && order.length == items.size()) {
                return order;
            }
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static String entry(String[] values, int index) {
        // A missing or too-short array gives null for the rest rather than throwing.
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Builds playlists. A screen sets the fields and adds its track arrays (addTracks), or builds
     * an empty playlist that carries the id and folder to its manager. The manager makes
     * one from that playlist and expands the track arrays on its worker thread: each podcast entry
     * is replaced by the episodes of its RSS feed. cancel() may come from another thread.
     */
    public static class PlaylistExpander {

        public String playlistId;
        public String folder;
        // The screens set it; AUTOMATIC is the only mode, so nothing reads it.
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] trackFiles;
        public String[] trackTitles;
        public String[] trackDescriptions;
        public String[] trackTypes;

        private final AtomicReference<PlaylistStore.State> state =
                new AtomicReference<>(PlaylistStore.State.PENDING);
        private final List<AudioItem> expandedItems = new ArrayList<>();
        private volatile HttpURLConnection connection;

        /**
         * The context is unused; every field keeps its default.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        /** Expands the four string arrays (files, titles, descriptions, types) on the calling thread. */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Makes the tracks of the entries, reading the feed of each podcast entry; a feed that
         * cannot be read fails the expand. Returns this expander: build() gives the playlist.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set even when no expand runs, so build still carries the arrays.
            trackFiles = files;
            trackTitles = titles;
            trackDescriptions = descriptions;
            trackTypes = types;
            // Only the first expand runs. A repeated, cancelled or finished expander returns at
            // once.
            if (!state.compareAndSet(PlaylistStore.State.PENDING, PlaylistStore.State.RUNNING)) {
                return this;
            }
            // The files array sets the count; shorter arrays give null through entry. A cancel is
            // checked before each entry.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String type = entry(types, i);
                // A missing type (null) is not a podcast and goes to fromName.
                if (PODCAST.equals(type)) {
                    List<AudioItem> episodes = readFeed(files[i]);
                    if (episodes == null) {
                        // A compare-and-set, so a cancel during readFeed stays CANCELLED rather
                        // than becoming FAILED.
                        state.compareAndSet(PlaylistStore.State.RUNNING, PlaylistStore.State.FAILED);
                        break;
                    }
                    expandedItems.addAll(episodes);
                } else {
                    AudioItem.Type itemType = AudioItem.Type.fromName(type);
                    if (itemType != null) {
                        // The title and the description may be null.
                        expandedItems.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], itemType));
                    } else {
                        Log.w(TAG, "Unknown track type " + type + " for " + files[i]);
                    }
                }
            }
            // A run that ends with no track is FAILED. CANCELLED and FAILED are kept.
            state.compareAndSet(PlaylistStore.State.RUNNING,
                    expandedItems.isEmpty() ? PlaylistStore.State.FAILED : PlaylistStore.State.DONE);
            return this;
        }

        /**
         * The playlist; null when the expand was cancelled, failed or found no track. An expander
         * that expanded nothing gives an empty playlist with the fields set.
         */
        public Playlist build() {
            PlaylistStore.State current = state.get();
            // PENDING gives a playlist with no items; DONE gives the expanded ones.
            if (current == PlaylistStore.State.CANCELLED || current == PlaylistStore.State.FAILED) {
                return null;
            }
            // The lock pairs with sync() on the reading thread.
            synchronized (Playlist.class) {
                Playlist playlist = new Playlist();
                playlist.playlistId = playlistId;
                playlist.folder = folder;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.files = trackFiles;
                playlist.titles = trackTitles;
                playlist.descriptions = trackDescriptions;
                playlist.types = trackTypes;
                playlist.items.addAll(expandedItems);
                return playlist;
            }
        }

        public boolean isPending() {
            return state.get() == PlaylistStore.State.PENDING;
        }

        public boolean isRunning() {
            return state.get() == PlaylistStore.State.RUNNING;
        }

        public boolean isCancelled() {
            return state.get() == PlaylistStore.State.CANCELLED;
        }

        /** Stops an expand that is pending or running; a feed being read is disconnected. */
        public void cancel() {
            // Only PENDING or RUNNING becomes CANCELLED; DONE and FAILED are left alone.
            if (state.compareAndSet(PlaylistStore.State.PENDING, PlaylistStore.State.CANCELLED)
                    || state.compareAndSet(PlaylistStore.State.RUNNING, PlaylistStore.State.CANCELLED)) {
                // Read once into a local, since readFeed can clear the field at the same time.
                HttpURLConnection current = connection;
                if (current != null) {
                    // Disconnecting makes a blocked read fail, which ends readFeed.
                    current.disconnect();
                }
            }
        }

        // The episodes of the feed; null when it cannot be read or the expand is cancelled.
        private List<AudioItem> readFeed(String feedUrl) {
            HttpURLConnection feedConnection = null;
            try {
                feedConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
                feedConnection.setConnectTimeout(15000);
                feedConnection.setReadTimeout(30000);
                // Published before the cancel check. Either cancel sees this connection, or this
                // check sees the cancel. Swapping the two lines loses a cancel.
                connection = feedConnection;
                if (isCancelled()) {
                    return null;
                }
                // getResponseCode sends the request.
                if (feedConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Feed " + feedUrl + " answered " + feedConnection.getResponseCode());
                    return null;
                }
                InputStream in = feedConnection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // A cancel disconnects the request, which can fail with a RuntimeException.
                Log.w(TAG, "Cannot read feed " + feedUrl, e);
                return null;
            } finally {
                // Cleared so a later cancel does not disconnect a finished request.
                connection = null;
                if (feedConnection != null) {
                    feedConnection.disconnect();
                }
            }
        }

        // RSS 2.0: rss > channel > item; an episode is an item with an enclosure URL.
        private List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespaces on: elements are told apart by the itunes URI, whatever prefix the feed
            // uses.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // No encoding is given, so the parser takes it from the document.
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null;
            String channelAuthor = null;
            String channelCategory = null;
            AudioItem episode = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // A cancel is checked before each parser event.
                if (isCancelled()) {
                    return null;
                }
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                    // Depths: rss 1, channel 2, item and channel fields 3, item fields 4.
                    if (parser.getDepth() == 3 && !itunes && "item".equals(name)) {
                        episode = new AudioItem();
                        episode.type = AudioItem.Type.URL;
                    } else if (parser.getDepth() == 4 && episode != null) {
                        if (itunes && "author".equals(name)) {
                            // nextText moves the parser to this element's end tag.
                            episode.artist = parser.nextText();
                        } else if (itunes && "category".equals(name) && episode.genre == null) {
                            episode.genre = parser.getAttributeValue(null, "text");
                        } else if (!itunes && "title".equals(name)) {
                            episode.title = parser.nextText();
                        } else if (!itunes && "description".equals(name)) {
                            episode.description = parser.nextText();
                        } else if (!itunes && "enclosure".equals(name)) {
                            // An enclosure without a url leaves the location null, and the item is
                            // dropped below.
                            episode.location = parser.getAttributeValue(null, "url");
                        } else if (!itunes && "category".equals(name) && episode.genre == null) {
                            episode.genre = parser.nextText();
                        }
                    } else if (parser.getDepth() == 3) {
                        if (itunes && "author".equals(name)) {
                            channelAuthor = parser.nextText();
                        } else if (itunes && "category".equals(name) && channelCategory == null) {
                            channelCategory = parser.getAttributeValue(null, "text");
                        } else if (!itunes && "title".equals(name)) {
                            channelTitle = parser.nextText();
                        } else if (!itunes && "category".equals(name) && channelCategory == null) {
                            channelCategory = parser.nextText();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && episode != null
                        && parser.getDepth() == 3 && "item".equals(parser.getName())) {
                    // Items without an enclosure URL are dropped.
                    if (episode.location != null && episode.location.length() > 0) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
            }
            // Filled in after the loop, because the channel tags may come after the items.
            for (AudioItem item : episodes) {
                if (item.artist == null) {
                    item.artist = channelAuthor;
                }
                // Album is always the channel title, which may be null.
                item.album = channelTitle;
                if (item.genre == null) {
                    item.genre = channelCategory;
                }
            }
            return episodes;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, with the time it was saved, and loads it
     * back. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistStore {

        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * volatile because cancel comes from another thread.
         */
        public volatile State state = State.PENDING;
        /** When the playlist was saved (ms since the epoch), as written in the file. */
        public long savedAt;

        private final Playlist playlist;
        private JSONObject data;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /** Reads the file (FileNotFoundException when there is none); toPlaylist gives its playlist. */
        public void load(Context context, String filename) throws IOException {
            // A store loads only once. A repeated call, or a store cancelled before it started,
            // returns without reading.
            if (state != State.PENDING) {
                return;
            }
            state = State.RUNNING;
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    // A cancel is checked after each read, so reading stops early.
                    while ((count = in.read(buffer)) != -1 && state != State.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                    // UTF-8, as save writes it.
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // On a cancel, data stays null: toPlaylist gives null and nothing is thrown.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A file without savedAt is malformed.
                savedAt = json.getLong("savedAt");
                data = json;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            }
            // Keeps CANCELLED if a cancel came during parsing.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /** The loaded playlist; null when nothing was loaded. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (data == null) {
                return null;
            }
            try {
                // The same lock as build, paired with sync().
                synchronized (Playlist.class) {
                    Playlist loaded = new Playlist();
                    loaded.playlistId = string(data, "playlistId");
                    loaded.folder = string(data, "folder");
                    // valueOf throws IllegalArgumentException for an unknown name, which is caught
                    // below as a malformed playlist.
                    loaded.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                    loaded.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                    JSONArray items = data.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject json = items.getJSONObject(i);
                        AudioItem item = new AudioItem();
                        item.title = string(json, "title");
                        item.description = string(json, "description");
                        item.location = string(json, "location");
                        // type must name an AudioItem.Type and must not be JSON null.
                        item.type = AudioItem.Type.valueOf(json.getString("type"));
                        item.artist = string(json, "artist");
                        item.album = string(json, "album");
                        item.genre = string(json, "genre");
                        loaded.items.add(item);
                    }
                    return loaded;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Marks FAILED even after a load that ended DONE.
                state = State.FAILED;
                throw new IOException("Malformed playlist", e);
            }
        }

        /** Writes the playlist and the time of saving (savedAt) to the file. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save runs in any state and ends DONE or FAILED, so an earlier CANCELLED
            // is replaced.
            state = State.RUNNING;
            savedAt = System.currentTimeMillis();
            byte[] text;
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value leaves the key out, and string() reads a
                // missing key back as null.
                json.put("savedAt", savedAt);
                // Needs a store made with a playlist. With the no-argument constructor, playlist
                // is null.
                json.put("playlistId", playlist.playlistId);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("location", item.location);
                    // Every item needs a type.
                    itemJson.put("type", item.type.name());
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("genre", item.genre);
                    items.put(itemJson);
                }
                json.put("items", items);
                text = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist", e);
            }
            try {
                // MODE_PRIVATE replaces the file. A write that fails midway can leave a partial
                // file, which load then rejects as malformed.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key as well as for JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
