/*
 * Handles one request at a time on the IntentService worker thread. It reads a cache file into a
 * fresh AudioCacheMap, registers the map with AudioCacheService and broadcasts the outcome through
 * LocalBroadcastManager: FILE_NOT_FOUND, ERROR, CANCELLED or LOADED, each with the default
 * category. The map is registered before LOADED is sent, so a receiver of LOADED can already fetch
 * it.
 */
package com.mivorio.dev380672.app500318;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra into a new map and registers it under that
 * name, replacing any map registered before; AudioCacheService takes it from the registry when
 * LOADED arrives. Every answer carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is destroyed while a load may still be running.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The flag is set before super.onDestroy on the main thread and read by onHandleIntent on
        // the worker thread, hence volatile; a load still running sees it once its read returns.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev380672.app500318.extra.MERGE_AND_DELETE", false);
        // The map is built without a delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // FileNotFoundException extends IOException, so its catch has to come first to get a
            // broadcast of its own.
            map.readFrom(this, filename);
        } catch (FileNotFoundException e) {
            broadcast("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }
        // A cancelled load registers nothing
        if (cancelled) {
            broadcast("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            return;
        }
        AudioCacheService.registerCacheMap(filename, map);
        broadcast("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }
}
