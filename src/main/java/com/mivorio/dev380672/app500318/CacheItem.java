/*
 * Holds the state of one audio cache entry. That state is its key, its file path, whether the file
 * is arbitrary, its cache state, its download progress and the position where playback was left.
 * Fields with no modifier can be read and written only by code in this package.
 */
package com.mivorio.dev380672.app500318;

/**
 * One entry of an AudioCacheMap. fileName is the entry's key, which is also the name of its file
 * in the cache directory. An arbitrary file is one whose path lies outside that directory.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean arbitraryFile;
    public String fileName = "";
    /**
     * Every new entry starts in NONE with empty name and path, not available and at position 0.
     */
    public CacheState state = CacheState.NONE;
    String filePath = "";
    /**
     * True while the entry's file is on storage and can be played from there.
     */
    boolean available;
    int progress;
    /**
     * Milliseconds into the track where playback was left.
     */
    int playbackPosition;

    /**
     * A new entry each time, so changing the answer never changes another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
