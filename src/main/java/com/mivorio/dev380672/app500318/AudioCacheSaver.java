/*
 * Runs each save request on the IntentService worker thread. It looks up the map AudioCacheService
 * has registered under the file name, serializes it with writeTo and sends SAVED, ERROR or
 * CANCELLED as a local broadcast. onStartCommand puts the service in the foreground, with a
 * notification on the audio_cache channel, before handing the intent to the IntentService queue.
 */
package com.mivorio.dev380672.app500318;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under the FILENAME extra to the cache file of that name. No map
 * registered under the name is an ERROR. Every answer carries FILENAME back.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Apart from the download notification's id, so ending one leaves the other.
     */
    private static final int NOTIFICATION_ID = 9101;

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // AudioCacheService starts this through startForegroundService, which requires the
        // service to enter the foreground at once. It leaves it when the work is done and it stops.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // IntentService queues the intent for onHandleIntent and stops the service after the last
        // queued intent has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
        // The map is the live one shared with AudioCacheService, not a copy.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast("com.mivorio.dev380672.app500318.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        // A cancelled save leaves the file as it was
        if (cancelled) {
            broadcast("com.mivorio.dev380672.app500318.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }
        try {
            // openFileOutput truncates the file before anything is written, so an IOException
            // partway through can leave the cache file incomplete.
            map.writeTo(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev380672.app500318.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        broadcast("com.mivorio.dev380672.app500318.AudioCacheSaver.broadcast.SAVED", filename);
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
