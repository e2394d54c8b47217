package com.ixlerel.dev21732.app674041;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by track location. The files live in one folder, "audio_cache" in the
 * process's temporary directory: on a device Android points java.io.tmpdir at the app's cache
 * folder when the app starts, so the folder is found without a Context. Service instances and
 * worker threads share maps, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    /**
     * With capacity 0, each put evicts its own entry at once and deletes the entry's file if one
     * exists, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile CacheServiceApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Most entries kept. Past it the oldest entry goes, and its file is deleted.
     */
    private final int capacity;
    /**
     * Insertion order, not access order: reading an entry does not save it from eviction, and
     * putting a known key again keeps its place.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static File getCacheFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache");
    }

    /**
     * The hash of the location keeps names from different folders apart; the last path segment
     * keeps the name readable.
     */
    static String fileNameFor(String key) {
        String name = key.replaceAll("[?#].*$", "");
        // With no '/' the whole name stays, and any character outside A-Z, a-z, 0-9, '.', '_' and
        // '-' turns into '_'.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", key.hashCode(), name);
    }

    static String tempPathFor(String filePath) {
        return filePath + ".part";
    }

    public String getDirectory() {
        return getCacheFolder().getPath();
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /**
     * Any entry counts: callers branch on the entry's state and flag themselves.
     */
    public synchronized boolean isDownloaded(String key) {
        return entries.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Creates the entry if needed; the status listener hears of a new entry or a new state.
     */
    public synchronized void setState(String key, CacheItem.CacheState state) {
        // Checked before obtain, which creates the entry: a new entry always notifies, even if it
        // already held that state.
        boolean known = entries.containsKey(key);
        CacheItem item = obtain(key);
        if (known && item.state == state)
            return;
        item.state = state;
        // The listener runs under this map's lock. The field is read once because another thread
        // may change it.
        CacheServiceApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized void setFlag(String key, boolean cached) {
        // Like the other setters, this creates a missing entry, which can evict the oldest one.
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        // Progress alone never notifies; the listener hears only a state change.
        obtain(key).progress = progress;
        setState(key, state);
    }

    /**
     * Path of the entry's file. A bare file name, as CacheItem.fileName, resolves in the folder
     * as well.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = entries.get(key);
        // Example: a key "song.mp3" with no entry resolves to "<folder>/song.mp3", and a URL key
        // to its fileNameFor name.
        String name = item != null ? item.fileName : key.indexOf('/') < 0 ? key : fileNameFor(key);
        return new File(getCacheFolder(), name).getPath();
    }

    public synchronized String createTempPath(String key) {
        return tempPathFor(getFilePath(key));
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.tempPath : "";
    }

    /**
     * Copies the other map's entries in; where both hold a key, the other map's entry wins. The
     * status listener is not told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied under the other map's lock, then inserted under this one. Since both
        // locks are never held at once, two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copied = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet())
                copied.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        synchronized (this) {
            // Entries past capacity are evicted oldest first, with their files deleted.
            for (Map.Entry<String, CacheItem> entry : copied.entrySet())
                put(entry.getKey(), entry.getValue());
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem(fileNameFor(key));
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        entries.put(key, item);
        // Evicts oldest first until size is at most capacity; with capacity 2, a third key removes
        // the first. Only files that exist are deleted and reported.
        Iterator<Map.Entry<String, CacheItem>> oldest = entries.entrySet().iterator();
        while (entries.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(getCacheFolder(), entry.getValue().fileName);
            if (file.exists()) {
                boolean ok = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(entry.getKey(), file.getPath(), ok);
            }
        }
    }

    synchronized void writeTo(File file) throws IOException {
        // The layout is the entry count, then per entry the key, state name, cached, file name,
        // temp path and progress, and readFrom reads the same order. No field may be null, and
        // writeUTF throws on strings over 65535 encoded bytes.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeUTF(item.tempPath);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Adds the entries of a file written by writeTo. A damaged file throws an IOException or an
     * IllegalArgumentException (unknown state name).
     */
    synchronized void readFrom(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A count of 0 or less reads nothing. Entries join those already here, and a known key
            // takes the file's item but keeps its place.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem("");
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.tempPath = in.readUTF();
                item.progress = in.readInt();
                put(key, item);
            }
        }
    }
}
