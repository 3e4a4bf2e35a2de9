/*
 * Keeps the in-memory audio cache map for the selected cache file and turns requests into work for
 * separate loader, saver, updater and downloader services. Requests come in as intents through
 * onStartCommand or as direct calls through the binder returned by onBind. Results come back as
 * local broadcasts, which the four inner receivers apply to the map and pass on as AudioCache
 * broadcasts. A static registry shares maps by cache file name, so a map registered before a save
 * or after a load can be found by that name. The timestamps lastChangeMillis and lastSaveMillis
 * decide whether a save is due, and activeDownloadCount decides when the service leaves the
 * foreground.
 */
package com.mivorio.dev380672.app500318;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The same channel id is used to create the channel on Android O and later and to build the
     * download notification, so the two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Static, so every service instance sees the same maps. It is created lazily by
     * registerCacheMap and stays null until the first registration, which is why each reader
     * checks it for null. Passing a null map removes the name instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Assigned in onCreate. Every broadcast helper and receiver sends through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set when the saver reports SAVED for the file being saved. It is only ever compared with
     * lastChangeMillis.
     */
    private long lastSaveMillis;
    /**
     * Stamped on every status change, on a merge, on a load and on each playback position change.
     * For example, a change at 5000 after a save at 4000 leaves 5000 > 4000, so hasUnsavedChanges
     * is true until the next SAVED.
     */
    private long lastChangeMillis;
    /**
     * Names the one load in flight. loadFile refuses to restart that same name, and loader results
     * for other names are dropped. An empty value means no load.
     */
    private String loadingFilename;
    /**
     * Names the one save in flight. saveCacheFile refuses the same name while it is set, and saver
     * results for other names are ignored. An empty value means no save.
     */
    private String savingFilename;
    /**
     * When not empty, it is loaded as soon as the current save ends, whether that save succeeds,
     * is cancelled or fails. It is cleared once the load starts.
     */
    private String queuedFilename = "";
    /**
     * Counts downloads started by downloadAudio that have not yet ended. Each end decrements it,
     * and reaching zero clamps it at zero, saves if changed and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Holds the URLs or keys of downloads in flight. It is kept either null or non-empty: each
     * removal sets it back to null once it empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the selected cache file, with empty meaning none. SAVE_CACHE and LOAD_CACHE fall
     * back to it, saveIfChanged writes under it, and each download carries it so results can be
     * matched back.
     */
    String currentFilename = "";

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be removed.
     */
    private AudioCacheMap.CacheDeleteListener cacheMapListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String fileName, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fileName, filePath);
                return;
            }
            AudioCacheService.this.broadcastFailure(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Must stay declared after cacheMapListener, because field initializers run in order and an
     * earlier declaration would pass a null listener. The status listener is attached later, in
     * onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.cacheMapListener);

    /**
     * Each state change stamps lastChangeMillis, so the next saveIfChanged writes the map. It also
     * broadcasts STATUS_CHANGE with the enum name of the state and then forwards the change to
     * listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev380672.app500318.extra.STATUS", cacheState.name());
            intent.putExtra("com.mivorio.dev380672.app500318.extra.FILE", fileName);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fileName, cacheState);
            }
        }
    };

    /**
     * Optional extra observer of status changes. It stays null unless assigned, and statusListener
     * checks for that before calling it.
     */
    private StatusListener listener;

    /**
     * Handles the saver's three outcomes. Each outcome is acted on only when its filename equals
     * savingFilename. Each one clears savingFilename and then starts the queued load, if there is
     * one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev380672.app500318.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
                // A result for another name is ignored. For example, while "a" is being saved, a
                // SAVED for "b" changes nothing.
                if (extra != null && extra.equals(AudioCacheService.this.savingFilename)) {
                    // Stamping the time of receipt makes hasUnsavedChanges false until a later
                    // change moves lastChangeMillis past it.
                    AudioCacheService.this.lastSaveMillis = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev380672.app500318.extra.FILENAME", extra);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets saveCacheFile accept the same file again.
                    AudioCacheService.this.savingFilename = "";
                    // The queued load starts only after the save slot is free. loadFile clears
                    // queuedFilename when the names match, and the next line clears it in every
                    // case.
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev380672.app500318.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
                if (extra != null && extra.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save is passed on with its file name. A failed save, further
                    // down, sends only the generic error, whose FILE extra is empty.
                    AudioCacheService.this.broadcastCancelled(extra);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev380672.app500318.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
                if (extra != null && extra.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, a different file is folded into
     * the current map and then removed. Otherwise a LOADED result is applied only when it is for
     * currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;
            if ("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                extra = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
                // A LOADED with no file name is ignored in both modes.
                if (extra == null || extra.length() <= 0) {
                    return;
                }
                // The map registered under the loaded name becomes the current map, and the
                // previous current map is merged into it. It is then registered under
                // currentFilename, and the loaded file is deleted, marked not found and dropped
                // from the registry.
                if (intent.getBooleanExtra("com.mivorio.dev380672.app500318.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded map into the current one, then delete the loaded cache file
                    boolean merged = false;
                    // A file is never merged into itself. When the name equals currentFilename, or
                    // no map is registered under it, the branch returns without any broadcast.
                    if (extra != null && extra.length() > 0 && !extra.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(extra);
                        if (loadedMap != null) {
                            if (loadedMap != null) {
                                loadedMap.deleteListener = AudioCacheService.this.cacheMapListener;
                                loadedMap.statusListener = AudioCacheService.this.statusListener;
                                // The merge is skipped when the loaded map is already the current
                                // one, or when there is no current map to merge from.
                                if (!(loadedMap == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                    loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                // From here on, the loaded map receives the status and delete
                                // events of this service.
                                AudioCacheService.this.cacheMap = loadedMap;
                                // Registering under the current name makes later getCacheMap and
                                // save calls for that name see the merged map.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The deletion runs asynchronously and its result is
                            // ignored.
                            File cacheFile = AudioCacheService.this.getFileStreamPath(extra);
                            String cacheFilePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean deleted) {
                                        // The result of the deletion is ignored
                                    }
                                }).execute(new String[]{cacheFilePath});
                            }
                            // Records the not-found flag whether or not the file existed, so
                            // isMarkedNotFound reports true for this name afterwards.
                            AudioCacheService.markNotFound(AudioCacheService.this, extra);
                            if (extra != null && extra.length() > 0 && cacheMaps != null) {
                                // Removing the entry keeps a stale map from being returned for a
                                // file that has been deleted.
                                cacheMaps.remove(extra);
                            }
                            merged = true;
                        }
                    }
                    // The change is stamped so that the next saveIfChanged writes the merged map.
                    // LOADED is broadcast with the name of the file that was merged.
                    // loadingFilename is not touched on this path.
                    if (merged) {
                        AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(extra);
                        return;
                    }
                    return;
                } else if (extra.equals(AudioCacheService.this.currentFilename)) {
                    AudioCacheService.this.selectFile(extra, true);
                    if (extra.equals(AudioCacheService.this.queuedFilename)) {
                        AudioCacheService.this.queuedFilename = "";
                    }
                    AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(extra);
                    AudioCacheService.this.loadingFilename = "";
                    return;
                } else {
                    // A LOADED for a name other than currentFilename is dropped.
                    return;
                }
            }
            // A cancel is passed on only for the load in flight, which also frees the loading
            // slot.
            if ("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                extra = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
                if (extra != null && extra.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(extra);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                extra = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
                // In merge mode, a missing file only records the not-found flag and sends no
                // broadcast. A normal load of the file in flight reports a generic error instead.
                if (intent.getBooleanExtra("com.mivorio.dev380672.app500318.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, extra);
                } else if (extra != null && extra.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                extra = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
                // An error during a merge load is dropped silently. Only an error for the normal
                // load in flight is reported.
                if (!intent.getBooleanExtra("com.mivorio.dev380672.app500318.extra.MERGE_AND_DELETE", false) && extra != null && extra.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads into a cache file other than the
     * current one. Only keys found in pendingDownloads affect the count and the foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev380672.app500318.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.PATH");
                    // The autoplay intent fires before any bookkeeping, and it fires whether or
                    // not the key is pending.
                    if (intent.getBooleanExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is swallowed, so the rest of the
                                // result is still handled.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a key counted by downloadAudio or by a DOWNLOADING event decrements
                    // activeDownloadCount. Any other key only gets the DOWNLOADED broadcast
                    // further down.
                    if (AudioCacheService.this.isPending(key)) {
                        // The set is set back to null when it empties, which keeps the rule that
                        // it is either null or non-empty.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is sent before the count check, so listeners hear of the file
                        // even if the service then leaves the foreground.
                        AudioCacheService.this.broadcastDownloaded(key, filePath);
                        // For example, with two downloads active this leaves 1 and the service
                        // stays in the foreground. From 1 it reaches 0, which triggers a save of
                        // pending changes and stopForeground(true), removing the notification.
                        AudioCacheService.this.activeDownloadCount = AudioCacheService.this.activeDownloadCount - 1;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // A key that is not pending is still announced, but it does not touch the
                    // count.
                    AudioCacheService.this.broadcastDownloaded(key, filePath);
                }
            } else if ("com.mivorio.dev380672.app500318.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.KEY");
                // Cancels and errors from the updater matter only for pending keys. No broadcast
                // is sent for them.
                if (extra != null && extra.length() > 0 && AudioCacheService.this.isPending(extra)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(extra);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount = AudioCacheService.this.activeDownloadCount - 1;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev380672.app500318.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount = AudioCacheService.this.activeDownloadCount - 1;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader events to the current map. An event is handled when it belongs to the
     * current cache file or when the current map already has an entry for its URL. Each terminal
     * event releases the download from the pending set and the count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isCurrent holds only when the event's AUDIO_CACHE_FILENAME equals currentFilename.
            // For example, a download started while "b" was selected reports "b", so once "a" is
            // current, isCurrent is false.
            boolean isCurrent = true;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.AUDIO_CACHE_FILENAME");
            if (filename == null || !filename.equals(AudioCacheService.this.currentFilename)) {
                isCurrent = false;
            }
            String url;
            if ("com.mivorio.dev380672.app500318.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FROM_URI");
                // The item is set to DOWNLOADING, the URL is added to the pending set, and the
                // event is re-broadcast as an AudioCache DOWNLOADING carrying both URI and path.
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(url))) {
                    String path = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setItemState(url, CacheItem.CacheState.DOWNLOADING);
                    // Because the set ignores duplicates, a URL already added by downloadAudio is
                    // not counted twice.
                    AudioCacheService.this.addPendingDownload(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.mivorio.dev380672.app500318.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // A finished download sets the item's flag to true and its state to DOWNLOADED in the
            // current map, fires any autoplay intent, and then releases the pending entry.
            if ("com.mivorio.dev380672.app500318.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.TO_PATH");
                        // The flag is set before the state, so a listener reacting to the
                        // DOWNLOADED status sees the item already flagged.
                        AudioCacheService.this.cacheMap.setItemFlag(url, true);
                        AudioCacheService.this.cacheMap.setItemState(url, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the removal below, because after it isPending would always
                        // be false. A current-file event counts as pending even if it never
                        // entered the set.
                        boolean wasPending = isCurrent || AudioCacheService.this.isPending(url);
                        // The set is set back to null when it empties, which keeps the rule that
                        // it is either null or non-empty.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        if (wasPending) {
                            AudioCacheService.this.activeDownloadCount = AudioCacheService.this.activeDownloadCount - 1;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.TO_PATH");
                        // The updater is started only when the cache file name, the URL and the
                        // path are all non-empty. Both this block and the one above can run for a
                        // single event when the current map also has the URL.
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev380672.app500318.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied first. The three
                                // extras put afterwards then override any copies with the same
                                // keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev380672.app500318.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev380672.app500318.extra.KEY", url);
                            updaterIntent.putExtra("com.mivorio.dev380672.app500318.extra.PATH", path);
                            // Started as a foreground service, which expects the updater to post
                            // its own notification promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Returns so the PROGRESS, CANCELLED and ERROR checks are not evaluated for a
                // DOWNLOADED event.
                return;
            }
            // Progress only updates the shared notification. It changes no map state.
            if ("com.mivorio.dev380672.app500318.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(url))) {
                    long currentBytes = intent.getLongExtra("com.mivorio.dev380672.app500318.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev380672.app500318.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Only the text after the last '/' is kept for the notification. A '\'
                        // is tried only when there is no '/'. A path with neither is shown whole,
                        // and a null path shows empty text.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            path = path.substring(pos + 1);
                        }
                        fileName = path;
                    }
                    // The reused builder keeps the title and icon set at creation, and only its
                    // text and progress are replaced. Both byte counts default to 0 when absent
                    // and are cast to int for setProgress.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) currentBytes, false).build();
                    // Posting under the id used by startForeground replaces the foreground
                    // notification in place instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev380672.app500318.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FROM_URI");
                // The state becomes CANCELLED, and the download is released only if it was pending
                // or belongs to the current file.
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(url))) {
                    AudioCacheService.this.cacheMap.setItemState(url, CacheItem.CacheState.CANCELLED);
                    // Each release lowers the count by one and clamps it at zero. At zero, the
                    // service saves if changed and leaves the foreground.
                    if (isCurrent || AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount = AudioCacheService.this.activeDownloadCount - 1;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev380672.app500318.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FROM_URI");
                // The state becomes ERROR. A downloader message travels in the FILE extra of the
                // ERROR broadcast, and with no message the generic error with an empty FILE is
                // sent.
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(url))) {
                    AudioCacheService.this.cacheMap.setItemState(url, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        // This intent carries no ERROR_MESSAGE extra. Listeners find the
                        // downloader's message in FILE.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev380672.app500318.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    // The release works as for a cancel: the URL leaves the pending set and the
                    // count drops, with the save and stopForeground at zero.
                    if (isCurrent || AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount = AudioCacheService.this.activeDownloadCount - 1;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty or null name is ignored. A null map removes the name, and any other map replaces
     * whatever was registered under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Persists "notfound_" plus the name as true in the private "AudioCacheService" preferences.
     * The write is asynchronous through apply, and an empty or null name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false. The name must not be null,
     * since its length is read before any check, and an empty name returns false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean markedNotFound = false;
        if(filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return markedNotFound;
    }

    /**
     * Compares only timestamps. Changes made within the same millisecond as a save therefore count
     * as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeMillis > this.lastSaveMillis;
    }

    /**
     * Saves the current map under currentFilename. When no file is selected, the empty name makes
     * saveCacheFile do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            saveCacheFile(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Saves run one name at a time. For example, while "a" is saving, another save of "a" is
     * refused until the saver reports back, but a save of "b" starts and takes over
     * savingFilename.
     */
    private void saveCacheFile(String filename, AudioCacheMap toMap) {
        if (filename != null && filename.length() > 0 && toMap != null && !filename.equals(this.savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so getCacheMap for
            // that name returns this map.
            registerCacheMap(filename, toMap);
            saverIntent.putExtra("com.mivorio.dev380672.app500318.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Saves the current map under any name, which can differ from currentFilename.
     */
    void startSaving(String filename) {
        saveCacheFile(filename, this.cacheMap);
    }

    /**
     * When no map is registered for the name, a fresh map with both listeners is registered and a
     * load is started. Otherwise the registered map takes over the listeners and, on a current
     * request, absorbs the previous map. Either way, currentFilename switches at once.
     */
    void selectFile(String filename, boolean isCurrentRequest) {
        AudioCacheMap map = getCacheMap(filename);
        // The empty map is registered before loadFile, so a LOADED result can find a map under
        // this name.
        if (map == null) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
            this.cacheMap.statusListener = this.statusListener;
            registerCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = this.cacheMapListener;
            map.statusListener = this.statusListener;
            // The previous map is merged only when this is a current request and the registered
            // map is a different object.
            if (isCurrentRequest && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFilename = filename;
    }

    /**
     * Only the current file can be closed. Its map stops reporting to this service but stays
     * registered under its name, so a save requested just before still finds it.
     */
    void closeCache(String filename) {
        if (filename != null && filename.length() > 0 && filename.equals(this.currentFilename)) {
            if (this.cacheMap != null) {
                this.cacheMap.statusListener = null;
                this.cacheMap.deleteListener = null;
            }
            // With an empty currentFilename, saveIfChanged does nothing and later downloader
            // events are no longer treated as belonging to the current file.
            this.currentFilename = "";
        }
    }

    /**
     * Starts AudioCacheLoader as a plain service, carrying only the name. The result arrives
     * through AudioCacheLoaderReceiver.
     */
    void loadFile(String filename) {
        // An empty or null name, or the name already loading, starts nothing. That stops two loads
        // of one file from overlapping.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev380672.app500318.extra.FILENAME", filename);
            this.loadingFilename = filename;
            // loadingFilename is set before the service starts, so a result that arrives quickly
            // still matches.
            startService(loaderIntent);
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Sets up the broadcaster, network state, the notification channel and the four receivers.
     * Each receiver is registered only while its field is null, so it is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because every receiver registration and broadcast below goes through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O, where a notification needs one. The channel is low
        // importance, hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY_MAP is replaced, so the status listener is never attached
        // to the shared empty instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        // Listens for all five downloader events. The DEFAULT category matches the one the
        // broadcasts in this class add.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app500318.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev380672.app500318.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev380672.app500318.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev380672.app500318.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev380672.app500318.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app500318.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev380672.app500318.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev380672.app500318.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // The save slot is cleared when the saver receiver is registered, so no earlier
                // name blocks a save.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev380672.app500318.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // The load slot is cleared when the loader receiver is registered, so no earlier
                // name blocks a load.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app500318.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev380672.app500318.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev380672.app500318.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * The builder is built once and reused. Text and progress set on it therefore persist until
     * replaced, and each build takes them as they stand.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The set ignores duplicates, so adding a URL twice leaves a single entry.
     */
    private void addPendingDownload(String downloadKey) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(downloadKey);
    }

    /**
     * Dispatches on the intent action. SET_ITEM and unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up. Every path returns START_NOT_STICKY, so the system
        // does not recreate the service after killing it. The intent and its action must not be
        // null.
        if (action.equals("com.mivorio.dev380672.app500318.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        String extra;
        // A missing or empty FILENAME falls back to currentFilename. With ONLY_IF_CHANGED true,
        // the save starts only when hasUnsavedChanges; without it, the save always starts.
        if (action.equals("com.mivorio.dev380672.app500318.AudioCache.action.SAVE_CACHE")) {
            extra = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
            if ((extra == null || extra.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                extra = this.currentFilename;
            }
            if (!intent.getBooleanExtra("com.mivorio.dev380672.app500318.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                startSaving(extra);
            }
        } else if (action.equals("com.mivorio.dev380672.app500318.AudioCache.action.LOAD_CACHE")) {
            extra = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FILENAME");
            if ((extra == null || extra.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                extra = this.currentFilename;
            }
            loadFile(extra);
        } else if (!action.equals("com.mivorio.dev380672.app500318.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.dev380672.app500318.AudioCache.action.DOWNLOAD")) {
                downloadAudio(intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev380672.app500318.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.mivorio.dev380672.app500318.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind on a later bind instead of onBind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind returns a new LocalBinder around this service, through which callers use the
     * AudioCacheApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * The receivers are unregistered first, so no result arrives during teardown. Unregistering
     * the saver receiver clears savingFilename, which lets the final save below pass the guard in
     * saveCacheFile.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts the saver for the current file only if there are unsaved changes. Its result goes
        // unheard, because the saver receiver is already unregistered.
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // After this, the public accessors that check for a null map become no-ops that return
        // defaults.
        this.cacheMap = null;
        super.onDestroy();
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error carries an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with both the source URI and the local path.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The name passed in is sent under FROM_URI and the path under TO_PATH, the same extras a
     * download announcement uses.
     */
    void broadcastDeleted(String fileName, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", fileName);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, this ERROR carries the message under ERROR_MESSAGE and the
     * name under FILE.
     */
    void broadcastFailure(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FILE", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * This method and the two setters below only forward to the map when it exists. They stamp no
     * change time themselves; any stamp comes from statusListener.
     */
    public void setItemState(String urlOrKey, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemState(urlOrKey, state);
        }
    }

    public void setItemFlag(String urlOrKey, boolean available) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemFlag(urlOrKey, available);
        }
    }

    public void setItemProgress(String urlOrKey, int percentage) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemProgress(urlOrKey, percentage);
        }
    }

    /**
     * The position is kept with the entry and saved with the cache file, so the change is stamped
     * like a status change.
     */
    public void setPlaybackPosition(String urlOrKey, int milliseconds) {
        if (this.cacheMap != null) {
            this.cacheMap.setPlaybackPosition(urlOrKey, milliseconds);
            this.lastChangeMillis = System.currentTimeMillis();
        }
    }

    /**
     * Null-safe: false for a null URL or when nothing is pending.
     */
    boolean isPending(String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    public boolean hasEntry(String urlOrKey) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasEntry(urlOrKey);
        }
        return false;
    }

    public boolean isInCache(String urlOrKey) {
        if (this.cacheMap != null) {
            return this.cacheMap.isInCache(urlOrKey);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public CacheItem getItem(String urlOrKey) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(urlOrKey);
        }
        return CacheItem.empty();
    }

    /**
     * Returns an empty path when there is no map.
     */
    public String getFilePath(String urlOrKey) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(urlOrKey);
        }
        return "";
    }

    /**
     * Requests a download with no overwrite and no autoplay.
     */
    public boolean download(String fromUri) {
        return downloadAudio(fromUri, false, false, null);
    }

    /**
     * A URL that is already pending returns at once without touching the count or the
     * notification, as does a request that is refused or already cached. A download that is
     * started raises activeDownloadCount and enters the foreground.
     */
    public boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        // With no map, a null URL or an empty URL, the request is refused with false and nothing
        // changes.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Only an entry marked as cached whose file still exists counts as a hit. An entry whose
        // file is gone falls through and is downloaded again.
        if (!overwrite && cacheMap.isInCache(fromUri)) {
            String path = cacheMap.getFilePath(fromUri);
            // A hit resets the item to READY and broadcasts ALREADY_IN_CACHE with the path,
            // without starting any download.
            if (new File(path).exists()) {
                cacheMap.setItemState(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev380672.app500318.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev380672.app500318.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Offline requests are refused before the count or the notification is touched.
        if (!NetworkState.isConnected()) {
            return false;
        }
        // The text is cleared because the builder is shared. Progress from an earlier download
        // remains on it.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Raised before entering the foreground. Each matching end event lowers it again.
        this.activeDownloadCount++;

        startForeground(R.id.audio_download_notification, notification);

        // The item is QUEUED until the downloader reports DOWNLOADING.
        cacheMap.setItemState(fromUri, CacheItem.CacheState.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        // The built path is stored in the map, and TO_PATH below reads it back from there.
        String path = cacheMap.buildFilePath(fromUri);
        cacheMap.setFilePath(fromUri, path);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dev380672.app500318.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("com.mivorio.dev380672.app500318.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY", autoplay);
        // Carrying the current name lets FileDownloaderReceiver tell whether the download still
        // belongs to the selected file when it finishes.
        downloadIntent.putExtra("com.mivorio.dev380672.app500318.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        downloadIntent.putExtra("com.mivorio.dev380672.app500318.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether the cache check above is skipped.
        downloadIntent.putExtra("com.mivorio.dev380672.app500318.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev380672.app500318.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(downloadIntent);
        // The URL is marked pending only after the downloader starts. A later call for the same
        // URL then returns true at the top.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Returns true when the deletion is handled or already moot, and false when it is refused.
     */
    public boolean deleteCachedFile(final String fileName) {

        // Refused with false when there is no map, the name is empty, the device is offline or the
        // item is not cached.
        if (cacheMap == null || fileName == null || fileName.length() <= 0
                || !NetworkState.isConnected() || !cacheMap.isInCache(fileName)) {
            return false;
        }
        final String path = cacheMap.getFilePath(fileName);
        // An item with no recorded path returns true and is left unchanged.
        if (path == null || path.length() <= 0) {
            return true;
        }
        // When the file is already gone, the item is marked absent and READY with no broadcast,
        // and true is returned.
        if (!new File(path).exists()) {
            cacheMap.setItemFlag(fileName, false);
            cacheMap.setItemState(fileName, CacheItem.CacheState.READY);
            return true;
        }

        // The callback reads the cacheMap field when it runs, so it acts on whichever map is
        // current at that time, and on none once the service is destroyed. A successful delete is
        // broadcast as DELETED. A failure goes out as ERROR with a message naming the path.
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public final void onDeleted(boolean deleted) {
                if (deleted) {
                    setItemFlag(fileName, false);
                    setItemState(fileName, CacheItem.CacheState.READY);
                    broadcastDeleted(fileName, path);
                    return;
                }
                broadcastFailure(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }).execute(new String[]{path});
        return true;
    }
}
