/*
 * Handles requests one by one on the IntentService worker thread. It finds or loads the map for
 * the named cache file, marks the key as an available, downloaded entry at the given path,
 * registers the map with AudioCacheService and writes it to disk. The outcome goes out as a local
 * broadcast: SAVED, ERROR or CANCELLED. Like AudioCacheSaver, it enters the foreground in
 * onStartCommand before the intent is queued.
 */
package com.mivorio.dev380672.app500318;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that finished for another cache file than the current one:
 * the file named by AUDIO_CACHE_FILENAME gets the entry KEY as downloaded to PATH and is written
 * again. The map registered under that name is used, else the file is read (a missing file
 * starts empty). Every answer carries the request's extras back (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Apart from the download and saver notifications' ids, so ending one leaves the others.
     */
    private static final int NOTIFICATION_ID = 9102;

    /**
     * Volatile because it is set on the main thread in onDestroy and read on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, like AudioCacheSaver
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (!"com.mivorio.dev380672.app500318.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.PATH");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            // Only FileNotFoundException is absorbed here; any other read error reaches the outer
            // catch and goes out as ERROR.
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: it is written with this entry alone
                }
            }
            // Checked after the read and before any change, so a cancelled request neither alters
            // the map nor writes the file.
            if (cancelled) {
                broadcast("com.mivorio.dev380672.app500318.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }
            // setFilePath runs first: it creates the entry and sets arbitraryFile from whether the
            // path lies in the cache directory. setItemState runs last, so any status listener is
            // told only once the path and flag are in place.
            map.setFilePath(key, path);
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            // The map is registered before it is written, so the service holds the update even
            // when the write then fails with ERROR.
            AudioCacheService.registerCacheMap(filename, map);
            map.writeTo(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev380672.app500318.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        broadcast("com.mivorio.dev380672.app500318.AudioCacheUpdater.broadcast.SAVED", intent);
    }

    private void broadcast(String action, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including AUDIO_CACHE_FILENAME, so each
        // answer names the request it belongs to.
        intent.putExtras(sourceIntent);
        broadcastManager.sendBroadcast(intent);
    }
}
