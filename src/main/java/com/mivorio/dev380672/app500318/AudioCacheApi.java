/*
 * Cache operations the audio screen calls, keyed by a track URL or a cache key: lookup, entry
 * state and flag, saved playback position, downloads and deletion of cached files.
 */
package com.mivorio.dev380672.app500318;

import android.app.PendingIntent;

/**
 * What the audio screen asks of the cache service.
 */
public interface AudioCacheApi {
    boolean hasEntry(String urlOrKey);

    CacheItem getItem(String urlOrKey);

    String getFilePath(String urlOrKey);

    void setItemState(String urlOrKey, CacheItem.CacheState state);

    void setItemFlag(String urlOrKey, boolean available);

    void setPlaybackPosition(String urlOrKey, int milliseconds);

    boolean download(String fromUri);

    boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fileName);
}
