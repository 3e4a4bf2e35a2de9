/*
 * Holds one playlist's tracks and its navigation state, and has three nested helpers. Builder
 * makes new lists from a path and the resource arrays, and PlaylistExpander prepares such a
 * Builder with descriptive fields. PlaylistLoader writes a list to JSON and reads it back, and the
 * Playlist(PlaylistLoader, Context) constructor then adopts what it read. currentIndex and
 * shuffleOrder are shared by next, previous and shuffle. In SHUFFLE mode the shuffle order is
 * rebuilt lazily whenever its size no longer matches the track count.
 */
package com.mivorio.dev380672.app500318;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its identity, shuffle and repeat modes and current track.
 * The identity (id) is the builder's path, "folder/name", so a playlist built from the resources
 * and one loaded or expanded by Audio73519_PlaylistManager are the same list (isSameAs).
 */
public class Playlist {
    public enum Source {
        AUTOMATIC
    }

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    // Why the list moves on: the user asked (MANUAL) or the current track played to its end
    public enum AdvanceType {
        MANUAL,
        TRACK_ENDED
    }

    private static final EqualsUtils EQUALITY = new EqualsUtils();
    /**
     * One shared generator serves all shuffles.
     */
    private static final Random RANDOM = new Random();

    public String name;
    public String id;
    public Source source;
    // The assets folder that holds the asset tracks, or null
    public String folder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    // The class name of the activity that owns the list
    public String origin;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved to and restored from the JSON file unchanged; nothing in this class changes it.
     */
    public int revision;
    /**
     * Can be replaced wholesale by the loader or builder; size() treats null as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    // Track indexes in the order SHUFFLE plays them
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Not written to the JSON file and not copied from a loaded list, so a loaded playlist always
     * starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String description;
    public String author;
    public String artwork;
    public String genre;
    // -1 when there is no current track
    private int currentIndex = -1;

    /**
     * Used only by Builder and by the JSON reader, which fill every field themselves.
     */
    private Playlist() {
    }

    /**
     * Makes the playlist that loader.load read from a file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.playlist must be set, by a finished load or by PlaylistLoader(Playlist). The
        // items and shuffleOrder lists are taken by reference, so this playlist and the loaded one
        // share them.
        Playlist loaded = loader.playlist;
        name = loaded.name;
        id = loaded.id;
        source = loaded.source;
        folder = loaded.folder;
        playlistMode = loaded.playlistMode;
        origin = loaded.origin;
        repeatMode = loaded.repeatMode;
        revision = loaded.revision;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        description = loaded.description;
        author = loaded.author;
        artwork = loaded.artwork;
        genre = loaded.genre;
        currentIndex = loaded.currentIndex;
    }

    // The object whose areEqual compares playlist fields
    public static EqualsUtils getEquality() {
        return EQUALITY;
    }

    // Whether the list is kept in a file and expanded from the resources by the playlist manager
    public static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the answer is fixed for a given build and
        // configuration.
        return context.getResources().getBoolean(R.bool.Audio73519_playlist_expandable);
    }

    public int size() {
        // A null list counts as empty, so index checks fail rather than throw.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    // Null when index is out of range
    public AudioItem getItem(int index) {
        if (!isValidIndex(index)) {
            return null;
        }
        return items.get(index);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any value is accepted without a range check; an out-of-range index makes getCurrentItem
        // return null and makes next or previous start from the first track in play order.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, because it is not a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // The same list (same identity), not necessarily the same object or contents
    public boolean isSameAs(Playlist other) {
        // A list whose id is null is never the same as any list, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Fills shuffleOrder with a new random order of all tracks. The current track comes first,
     * so the tracks after it are all the others.
     */
    public void shuffle() {
        // Example: with five tracks and current track 2, the others [0,1,3,4] might shuffle to
        // [3,0,4,1], and the result is [2,3,0,4,1]. Without a valid current track, all tracks are
        // shuffled and none is pinned.
        int count = size();
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, RANDOM);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        // A new list is assigned instead of the old one being changed, so anyone holding the
        // previous order keeps it.
        shuffleOrder = order;
    }

    // The track index at a position of the play order
    private int indexAt(int position) {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // position must lie within shuffleOrder, which currentPosition keeps the same size as
            // items.
            return shuffleOrder.get(position);
        }
        return position;
    }

    // The position of the current track in the play order, or -1
    private int currentPosition() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // A missing or stale order, for example after tracks were added, is rebuilt with the
            // current track first, so the current position becomes 0.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            // indexOf gives -1 when there is no current track, which callers treat as "before the
            // first".
            return shuffleOrder.indexOf(currentIndex);
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * Moves to the track after the current one in the play order (sequential or shuffleOrder)
     * and returns its index. At a track's end ONE_TRACK stays on the current track. After the
     * last track the list starts again unless repeat is OFF, in which case nothing moves and -1
     * is returned. Without a current track the first one in the order is taken.
     */
    public int next(AdvanceType advanceType) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // ONE_TRACK repeats only when a track ends; a manual skip still moves on.
        if (advanceType == AdvanceType.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example: SEQUENTIAL with three tracks and current 2 gives position 3. Under OFF this
        // returns -1 and leaves currentIndex at 2; otherwise it wraps to index 0.
        int position = currentPosition() + 1;
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in the play order and returns its index. Before
     * the first track the list goes round to the last unless repeat is OFF, in which case nothing
     * moves and -1 is returned. Without a current track the first one in the order is taken.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // Example: with shuffleOrder [2,3,0,4,1] and current 0, the position is 2, so the previous
        // track is at position 1, index 3.
        int position = currentPosition();
        if (position < 0) {
            position = 0;
        } else if (position == 0) {
            // ONE_TRACK and ALL_TRACKS both wrap here; only OFF stops at the start.
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = count - 1;
        } else {
            position--;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Builds a playlist. path is "folder/name" and becomes the id. Only with
     * LoadMode.FROM_RESOURCES do the tracks given to setTracks go into the list; the default,
     * FROM_FILE, builds the empty list that Audio73519_PlaylistManager fills by loading or
     * expanding.
     */
    public static class Builder {
        public enum LoadMode {
            FROM_FILE,
            FROM_RESOURCES
        }

        /**
         * Must be set before build, which reads it without a null check.
         */
        public String path;
        public Source source = Source.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Defaults to the class of the Context given to the constructor, usually the owning
         * activity; it becomes the playlist's origin.
         */
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.FROM_FILE;
        /**
         * Held back unless loadMode is FROM_RESOURCES, so tracks set on a FROM_FILE builder never
         * reach the list.
         */
        private List<AudioItem> tracks = new ArrayList<>();
        // Set by PlaylistExpander
        private String name;
        private String description;
        private String author;
        private String artwork;
        private String genre;

        public Builder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /**
         * Used by PlaylistExpander, which sets every field it needs itself and leaves
         * ownerClassName null.
         */
        private Builder() {
        }

        /**
         * One track per array entry; the arrays run in parallel and types holds TrackType values.
         * PlaylistExpander builds its tracks through here too.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call replaces earlier tracks. titles, descriptions and types must each be at
            // least as long as files, or indexing them throws.
            tracks = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromValue(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Example: "music/road trip" gives folder "music" and name "road trip". "mix" has no
            // slash (-1), so folder is null and name is "mix". "/mix" has its slash at 0, so
            // folder is also null.
            int slash = path.lastIndexOf('/');
            playlist.id = path;
            playlist.folder = slash > 0 ? path.substring(0, slash) : null;
            // A name given by PlaylistExpander overrides the last part of the path.
            playlist.name = name != null ? name : path.substring(slash + 1);
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.origin = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            if (loadMode == LoadMode.FROM_RESOURCES) {
                // The tracks are copied, so later calls to setTracks on this builder leave the
                // built list untouched.
                playlist.items = new ArrayList<>(tracks);
            }
            // The current track is set before shuffling, so a non-empty list starts at track 0 and
            // shuffle() puts track 0 first.
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from a file in the app's files directory (load), or writes one (write).
     * The file is JSON and holds the time it was written.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            IDLE,
            IN_PROGRESS,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so a state written by another thread, such as CANCELLED, is seen by load's read
         * loop without locking.
         */
        public volatile LoadState state = LoadState.IDLE;
        // When the file was written, in milliseconds since the epoch
        public long timestamp;
        // The playlist written, or the one read by load
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none and IOException when
         * it cannot be read or parsed (state FAILED). Stops early once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns without error and leaves playlist and
            // timestamp untouched.
            if (isCancelled()) {
                return;
            }
            state = LoadState.IN_PROGRESS;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Cancellation is checked after each read, so at most one more buffer is read
                    // after a cancel, and that buffer is discarded.
                    while ((read = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // The state stays CANCELLED and the previous playlist is kept, so callers must
                    // check isCancelled before using it.
                    return;
                }
                // The bytes are decoded as UTF-8, the charset write uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails the whole load, as JSON errors are turned into
                // IOException below.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Wrapping keeps the method's contract to IOException alone and marks the loader
                // FAILED first.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                // A cancel that arrives after parsing keeps CANCELLED even though playlist and
                // timestamp were already replaced.
                state = LoadState.DONE;
            }
        }

        // Writes the playlist and the current time as timestamp
        public void write(DataOutputStream dataOut) throws IOException {
            // timestamp is updated even when building or writing the JSON then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // The stream is neither flushed nor closed here; the caller owns it.
                dataOut.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("name", playlist.name);
            json.put("id", playlist.id);
            // Enums are stored by name, so fromJson can restore them with valueOf. A null enum is
            // stored as null, which the JSON library does not keep.
            json.put("source", enumName(playlist.source));
            json.put("folder", playlist.folder);
            json.put("playlistMode", enumName(playlist.playlistMode));
            json.put("origin", playlist.origin);
            json.put("repeatMode", enumName(playlist.repeatMode));
            json.put("revision", playlist.revision);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("genre", playlist.genre);
            // Saving the current index and the shuffle order lets a reloaded list resume at the
            // same track in the same order.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null) {
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index.intValue());
                }
            }
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            if (playlist.items != null) {
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("description", item.description);
                    // trackType is read without a null check, so every item needs one.
                    itemJson.put("trackType", item.trackType.name());
                    items.put(itemJson);
                }
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.name = getString(json, "name");
            playlist.id = getString(json, "id");
            String source = getString(json, "source");
            // A missing name becomes null, the value that enumName wrote out for a null enum.
            playlist.source = source != null ? Source.valueOf(source) : null;
            playlist.folder = getString(json, "folder");
            String playlistMode = getString(json, "playlistMode");
            playlist.playlistMode = playlistMode != null ? PlaylistMode.valueOf(playlistMode) : null;
            playlist.origin = getString(json, "origin");
            String repeatMode = getString(json, "repeatMode");
            playlist.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
            // revision, currentIndex, shuffleOrder, items and each item's trackType are required;
            // a missing one throws JSONException. The string fields may be absent.
            playlist.revision = json.getInt("revision");
            playlist.description = getString(json, "description");
            playlist.author = getString(json, "author");
            playlist.artwork = getString(json, "artwork");
            playlist.genre = getString(json, "genre");
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("shuffleOrder");
            playlist.shuffleOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            JSONArray items = json.getJSONArray("items");
            playlist.items = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = getString(itemJson, "uri");
                item.title = getString(itemJson, "title");
                item.artist = getString(itemJson, "artist");
                item.album = getString(itemJson, "album");
                item.year = getString(itemJson, "year");
                item.description = getString(itemJson, "description");
                item.trackType = AudioItem.TrackType.valueOf(itemJson.getString("trackType"));
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String enumName(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        // null for a missing key (JSONObject.put drops null values)
        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a key that is absent and for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds the tracks of a playlist from the track arrays of the resources.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            IDLE,
            IN_PROGRESS,
            DONE,
            CANCELLED
        }

        /**
         * volatile so cancel() from another thread is seen by expand.
         */
        public volatile ExpandState state = ExpandState.IDLE;
        public String description;
        public String author;
        public String artwork;
        public String genre;
        /**
         * The path the built playlist takes as its id, so it matches the id of a list built from
         * that path with a Builder.
         */
        private final String id;
        private final String name;

        // id is the playlist's path, as Builder.build sets it
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Returns a builder for the playlist with one track per array entry. A cancelled
         * expander gives a builder without tracks.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The descriptive fields are copied when expand runs, so they must be set on the
            // expander before the call.
            Builder builder = new Builder();
            builder.path = id;
            builder.name = name;
            builder.description = description;
            builder.author = author;
            builder.artwork = artwork;
            builder.genre = genre;
            builder.loadMode = Builder.LoadMode.FROM_RESOURCES;
            if (isCancelled()) {
                // The builder keeps path, name and descriptive fields but no tracks, so build()
                // gives an empty list with no current track.
                return builder;
            }
            state = ExpandState.IN_PROGRESS;
            builder.setTracks(files, titles, descriptions, types);
            if (!isCancelled()) {
                // A cancel during setTracks leaves the state CANCELLED even though the returned
                // builder already holds the tracks.
                state = ExpandState.DONE;
            }
            return builder;
        }
    }
}
