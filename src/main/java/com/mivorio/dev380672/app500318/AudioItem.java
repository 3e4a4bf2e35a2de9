/*
 * A parcelable track record: public string fields, a TrackType that says where the track comes
 * from, and helpers that classify it. There are two kinds of sameness. equals compares every
 * field, while isSameTrack compares only the uris after normalizeUri, ignoring case; AudioService
 * uses isSameTrack to find a track again. Parcel fields are written and read in the same order,
 * with the track type stored by its enum name.
 */
package com.mivorio.dev380672.app500318;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * One track of a playlist. An asset track's uri is a file name inside the playlist's folder in
 * the assets; a web or live stream track's uri is its URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track named by the values of the track types array.
     */
    public enum TrackType {
        ASSET("asset"),
        WEB("web"),
        LIVE_STREAM("live");

        // The spelling used in the track types array
        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // Throws IllegalArgumentException for a value that names no track type
        public static TrackType fromValue(String value) {
            // Matching ignores case, so "Web" or "LIVE" are accepted; a null value matches nothing
            // and so throws.
            for (TrackType type : values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + value);
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /**
     * Defaults to ASSET, so an item built without a type, such as empty(), counts as an asset.
     */
    public TrackType trackType = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        // valueOf takes the enum name written by writeToParcel, such as LIVE_STREAM, not the
        // lower-case value.
        trackType = TrackType.valueOf(in.readString());
    }

    // An item with no uri, used where no track is current
    public static AudioItem empty() {
        return new AudioItem();
    }

    // Packaged with the app, read from the assets
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    // Fetched over the network (a web file or a live stream), so not an asset
    public boolean isDownloadable() {
        return trackType == TrackType.WEB || trackType == TrackType.LIVE_STREAM;
    }

    // The uri is a web address that can be shared
    public boolean hasWebLink() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Gives a uri in one spelling so that the same file written differently compares equal
     * (ignoring case): trimmed, "." and ".." segments resolved, no trailing slash. Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String value = uri.trim();
        try {
            value = new URI(value).normalize().toString();
        } catch (URISyntaxException e) {
            // Not a parseable URI (a file name with spaces, say): keep the trimmed text
        }
        while (value.length() > 1 && value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    // Both items name the same file, whatever their titles and other fields
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        // A null on either side gives false, so two items without uris never count as the same
        // track.
        if (first == null || second == null || first.uri == null || second.uri == null) {
            return false;
        }
        return normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // All seven fields must match, while hashCode uses uri alone. Equal items therefore still
        // share a hash, and items that differ only in title collide.
        return EqualsUtils.areEqual(uri, item.uri)
                && EqualsUtils.areEqual(title, item.title)
                && EqualsUtils.areEqual(artist, item.artist)
                && EqualsUtils.areEqual(album, item.album)
                && EqualsUtils.areEqual(year, item.year)
                && EqualsUtils.areEqual(description, item.description)
                && trackType == item.trackType;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset fields come back as null; this order must match the
        // Parcel constructor.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
