/*
 * Single callback giving the changed entry's file name and its new cache state.
 */
package com.mivorio.dev380672.app500318;

/**
 * Told by an AudioCacheMap whenever one of its entries changes state.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState state);
}
