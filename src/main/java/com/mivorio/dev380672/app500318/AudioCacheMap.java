/*
 * Holds cache entries in a ConcurrentHashMap keyed by file name. Every lookup passes its argument
 * through keyFor first, so a URL and its key reach the same entry. The setters create missing
 * entries through obtainItem, except setPlaybackPosition, while the getters return defaults for
 * missing ones. readFrom and writeTo share one binary layout in the same order both ways: an int
 * count, then for each entry two UTF strings, the state's name, two booleans and two ints.
 */
package com.mivorio.dev380672.app500318;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by the name of each entry's file in the cache directory.
 * Every method taking urlOrKey accepts a track's URL, which it turns into its key, or the key
 * itself; keys never contain '/'. The loader, saver and updater services use the map on their
 * worker threads while the cache service uses it on the main thread, hence the concurrent map.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    /**
     * Relative to external storage; getDirectory joins it to
     * Environment.getExternalStorageDirectory on every call.
     */
    private static final String CACHE_DIRECTORY = "Android/data/com.mivorio.dev380672.app500318/cache/audio";

    public interface CacheDeleteListener {
        void onDeleted(String fileName, String filePath, boolean deleted);
    }

    CacheDeleteListener deleteListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A URL's key is its hash in hex before the file name guessed from it, so URLs ending in the
     * same name get files of their own.
     */
    static String keyFor(String urlOrKey) {
        if (urlOrKey.indexOf('/') < 0) {
            return urlOrKey;
        }
        return Integer.toHexString(urlOrKey.hashCode()) + "_" + URLUtil.guessFileName(urlOrKey, null, null);
    }

    private CacheItem obtainItem(String urlOrKey) {
        String key = keyFor(urlOrKey);
        CacheItem created = new CacheItem();
        created.fileName = key;
        // putIfAbsent makes creation atomic: when two threads race, both receive the entry that
        // won, and the spare CacheItem is dropped.
        CacheItem item = items.putIfAbsent(key, created);
        return item != null ? item : created;
    }

    public boolean hasEntry(String urlOrKey) {
        return items.containsKey(keyFor(urlOrKey));
    }

    /**
     * True when the entry's file has been marked as present on storage.
     */
    public boolean isInCache(String urlOrKey) {
        CacheItem item = items.get(keyFor(urlOrKey));
        return item != null && item.available;
    }

    public CacheItem getItem(String urlOrKey) {
        CacheItem item = items.get(keyFor(urlOrKey));
        // A missing entry gives CacheItem.empty() instead of null, so callers need no null check.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String urlOrKey) {
        CacheItem item = items.get(keyFor(urlOrKey));
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public String getFilePath(String urlOrKey) {
        CacheItem item = items.get(keyFor(urlOrKey));
        return item != null ? item.filePath : "";
    }

    public void setFilePath(String urlOrKey, String filePath) {
        CacheItem item = obtainItem(urlOrKey);
        item.filePath = filePath;
        // The separator is appended so that a sibling directory such as .../audio2/x does not
        // count as inside .../audio. A path outside the cache directory is marked arbitraryFile,
        // and a null filePath throws NullPointerException.
        item.arbitraryFile = !filePath.startsWith(getDirectory() + File.separator);
    }

    public String buildFilePath(String url) {
        // Only the file name is derived from the URL; the file itself is neither created nor
        // checked.
        return new File(getDirectory(), keyFor(url)).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getAbsolutePath();
    }

    /**
     * The status listener hears only real changes, so setting the same state again is silent.
     */
    public void setItemState(String urlOrKey, CacheItem.CacheState state) {
        CacheItem item = obtainItem(urlOrKey);
        if (item.state != state) {
            item.state = state;
            // The listener is copied into a local before the null check, so another thread
            // clearing the field cannot null it between the check and the call.
            StatusListener listener = this.statusListener;
            if (listener != null) {
                listener.onStatusChanged(item.fileName, state);
            }
        }
    }

    public void setItemFlag(String urlOrKey, boolean available) {
        obtainItem(urlOrKey).available = available;
    }

    public void setItemProgress(String urlOrKey, int percentage) {
        obtainItem(urlOrKey).progress = percentage;
    }

    /**
     * Only an existing entry keeps a position; a track without one has nothing to resume.
     */
    public void setPlaybackPosition(String urlOrKey, int milliseconds) {
        CacheItem item = items.get(keyFor(urlOrKey));
        if (item != null) {
            item.playbackPosition = milliseconds;
        }
    }

    /**
     * Every entry of the other map is taken over, replacing an entry of the same key here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The CacheItem objects themselves are shared, not copied, so later changes made through
        // either map show in both.
        items.putAll(other.items);
    }

    /**
     * Fills the map from the named file in the app's files directory. A missing file throws
     * FileNotFoundException.
     */
    void readFrom(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The count comes first. A file shorter than its count ends in EOFException, an
            // IOException, after the entries read so far are already in the map.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.filePath = in.readUTF();
                // A state name the enum lacks throws IllegalArgumentException, not IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.available = in.readBoolean();
                item.arbitraryFile = in.readBoolean();
                item.progress = in.readInt();
                item.playbackPosition = in.readInt();
                // A later entry with the same file name replaces an earlier one.
                items.put(item.fileName, item);
            }
        } finally {
            in.close();
        }
    }

    void writeTo(Context context, String filename) throws IOException {
        // A copy, so the count written matches the entries that follow it
        List<CacheItem> snapshot = new ArrayList<>(items.values());
        // MODE_PRIVATE truncates and replaces any existing file of that name in the app's files
        // directory.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (CacheItem item : snapshot) {
                // writeUTF throws NullPointerException for a null string, so every entry saved
                // needs both fileName and filePath set.
                out.writeUTF(item.fileName);
                out.writeUTF(item.filePath);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.available);
                out.writeBoolean(item.arbitraryFile);
                out.writeInt(item.progress);
                out.writeInt(item.playbackPosition);
            }
        } finally {
            out.close();
        }
    }
}
