/*
 * Robolectric tests of the audio cache services against a local StreamServer. Services that the
 * code under test starts do not run by themselves here: nextStarted pulls their start intents from
 * the shadow application, and run creates and starts each one, keeping its controller for
 * tearDown. Local broadcasts of the listed actions collect in received, and await idles the main
 * looper, where they are delivered, until a condition holds. The static cache-map registry of
 * AudioCacheService outlives a test, so tearDown clears both file names.
 */
package com.mivorio.dev380672.app500318;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev380672.app500318.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name the tests use; find and count add it to the
     * short names.
     */
    private static final String P = "com.mivorio.dev380672.app500318.";
    private static final String SHARED = "audio_cache.dat";
    private static final String PER_ACTIVITY = "Audio73519_cache.dat";

    private Application app;
    private StreamServer server;
    /**
     * Cleared only where a test calls clear, so find can return an earlier broadcast of the same
     * action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Kept in start order; tests that destroy a service early remove it by that index, so 0 is the
     * first service the test ran.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // url() reads the server's actual port back with getPort.
        server = new StreamServer(0);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        // A filter must hold every category an intent carries to match it, so broadcasts that
        // carry the default category need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: every receiver registered here must go
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        // Null unregisters the map, so the next test does not see this test's entries.
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService.registerCacheMap(PER_ACTIVITY, null);
    }

    private <T extends Service> T run(Class<T> serviceClass, Intent intent) {
        // Uses startId 1; later direct onStartCommand calls pass 2 and 3, so each start of one
        // instance has its own id.
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller.get();
    }

    private AudioCacheService startCacheService() {
        return run(AudioCacheService.class, new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** The next service the code started, which must be of the given class. */
    private Intent nextStarted(Class<?> serviceClass) {
        return nextStarted(serviceClass.getName());
    }

    /**
     * Consumes queued starts until one for className turns up, dropping starts of other services
     * along the way; an empty queue fails the test.
     */
    private Intent nextStarted(String className) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no start of " + className, intent);
        } while (intent.getComponent() == null || !className.equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Idles the main looper, where the local broadcasts arrive, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after 15 seconds; the 10 ms sleep between checks gives the services' background
        // work time to progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    private Intent awaitBroadcast(final String action) throws InterruptedException {
        // find returns the first match, so an earlier broadcast with the same action satisfies
        // this at once.
        await(() -> find(action) != null);
        return find(action);
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            if ((P + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : received) {
            n += (P + action).equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private Intent downloadIntent(String url) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        return intent;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    @Test
    public void downloadIsCachedAutoplaysAndTheSavedCacheLoadsBack() throws Exception {
        AudioCacheService service = startCacheService();
        // The audio screen opens the shared cache file on bind; it does not exist yet
        service.selectFile(SHARED, true);
        // selectFile queues an AudioCacheLoader start, which the test runs itself.
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        // The missing file is reported as ERROR; clearing received keeps that broadcast from
        // answering later waits.
        awaitBroadcast("AudioCache.broadcast.ERROR");
        received.clear();

        String url = url("/web_track.mp3");
        Intent download = downloadIntent(url);
        download.putExtra(P + "extra.AUTOPLAY", true);
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // Request code 1 with FLAG_IMMUTABLE; the cache service fires this when the download ends,
        // and it shows up as a start of AudioService.
        download.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        // startId 2, after the START that created the service with 1.
        service.onStartCommand(download, 0, 2);
        Intent toDownloader = nextStarted(FileDownloader.class);
        // The cache service asks the downloader to accept only audio types.
        assertEquals("audio/*", toDownloader.getStringExtra(P + "extra.ACCEPT_HEADER"));
        run(FileDownloader.class, toDownloader);

        Intent downloaded = awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        // The file is placed in the cache map's directory and holds exactly the bytes the server
        // sent.
        assertEquals(new File(service.cacheMap.getDirectory()), new File(path).getParentFile());
        assertArrayEquals(StreamServer.webTrackBytes(), Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.cacheMap.getState(url));
        assertTrue(service.isInCache(url));
        assertEquals(P + "audio.action.PLAY", nextStarted(P + "AudioService").getAction());

        // The finished download saves the current cache file
        run(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        assertEquals(SHARED, awaitBroadcast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath(SHARED).exists());
        // Asked again, the cached file is found and the service stays out of the foreground
        assertTrue(service.download(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A new process: nothing registered, the file is read again
        controllers.remove(0).destroy();
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService second = startCacheService();
        second.selectFile(SHARED, true);
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        awaitBroadcast("AudioCache.broadcast.LOADED");
        assertTrue(second.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(url).state);
        assertEquals(path, second.getFilePath(url));
    }

    @Test
    public void anHtmlAnswerIsRefusedWithError() throws Exception {
        AudioCacheService service = startCacheService();
        // The server answers this path with HTML rather than audio, and the downloader refuses it;
        // the ERROR's FILE extra names the content type.
        String url = url("/7.html");
        service.onStartCommand(downloadIntent(url), 0, 2);
        run(FileDownloader.class, nextStarted(FileDownloader.class));

        Intent error = awaitBroadcast("AudioCache.broadcast.ERROR");
        assertTrue(error.getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.cacheMap.getState(url));
        // No file is left at the path the download would have used.
        assertFalse(new File(service.cacheMap.buildFilePath(url)).exists());
        assertFalse(service.isInCache(url));
    }

    @Test
    public void cancelCarryingTheDownloadsTimestampStopsIt() throws Exception {
        final AudioCacheService service = startCacheService();
        final String url = url("/stream");
        service.onStartCommand(downloadIntent(url), 0, 2);
        Intent toDownloader = nextStarted(FileDownloader.class);
        FileDownloader downloader = run(FileDownloader.class, toDownloader);
        // Waiting for DOWNLOADING makes sure the downloader has taken the job before any cancel
        // arrives.
        await(() -> service.cacheMap.getState(url) == CacheItem.CacheState.DOWNLOADING);

        // The timestamp the cache service put on the downloader's intent, which the cancels below
        // are compared with.
        long timestamp = toDownloader.getLongExtra(P + "extra.TIMESTAMP", 0);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", url);
        // A cancel older than the download is ignored
        cancel.putExtra(P + "extra.TIMESTAMP", timestamp - 1);
        downloader.onStartCommand(cancel, 0, 2);
        // One idle delivers anything the stale cancel caused, so the unchanged state checked below
        // is a real result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.cacheMap.getState(url));

        cancel.putExtra(P + "extra.TIMESTAMP", timestamp);
        downloader.onStartCommand(cancel, 0, 3);
        await(() -> service.cacheMap.getState(url) == CacheItem.CacheState.CANCELLED);
        await(() -> {
            boolean reported = false;
            for (Intent status : received) {
                // Some STATUS extra must read CANCELLED; which broadcast carries it is not pinned
                // down.
                reported |= "CANCELLED".equals(status.getStringExtra(P + "extra.STATUS"));
            }
            return reported;
        });

        // The endless stream ends only when its connection goes; the worker then reports too
        controllers.remove(1).destroy();
        server.stop();
        await(() -> count("FileDownloader.broadcast.CANCELLED") >= 2);
        // A cancelled download leaves no file behind.
        assertFalse(new File(service.cacheMap.buildFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService service = startCacheService();
        String url = url("/web_track.mp3");
        File file = new File(service.cacheMap.buildFilePath(url));
        // Creates an empty file and registers it in the map as the URL's file, without any
        // download.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.cacheMap.setFilePath(url, file.getPath());
        service.cacheMap.setItemFlag(url, true);

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", url);
        service.onStartCommand(delete, 0, 2);
        Intent deleted = awaitBroadcast("AudioCache.broadcast.DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        // The entry's state goes back to READY after the delete.
        assertEquals(CacheItem.CacheState.READY, service.cacheMap.getState(url));

        // A delete that ends after the service is gone is still done and reported
        File other = new File(service.cacheMap.buildFilePath(url("/other.mp3")));
        new FileOutputStream(other).close();
        service.cacheMap.setFilePath(url("/other.mp3"), other.getPath());
        service.cacheMap.setItemFlag(url("/other.mp3"), true);
        delete.putExtra(P + "extra.FROM_URI", url("/other.mp3"));
        service.onStartCommand(delete, 0, 3);
        controllers.remove(0).destroy();
        // == 2 counts both deletes, the earlier one in this test and this one.
        await(() -> count("AudioCache.broadcast.DELETED") == 2);
        assertFalse(other.exists());
    }

    @Test
    public void theDownloaderKeepsAnExistingFileAndTakesNoCancelForADownload() throws Exception {
        // Three known bytes let the test tell whether the file was overwritten.
        File file = new File(app.getCacheDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // A cancel naming another download is ignored, and is not queued as a download either
        Intent otherCancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        otherCancel.putExtra(P + "extra.FROM_URI", url("/stream"));
        FileDownloader downloader = run(FileDownloader.class, otherCancel);
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url("/web_track.mp3"));
        intent.putExtra(P + "extra.TO_PATH", file.getPath());
        // OVERWRITE false with an existing target: the file is kept, DOWNLOADED is still broadcast
        // and no ERROR is sent.
        intent.putExtra(P + "extra.OVERWRITE", false);
        downloader.onStartCommand(intent, 0, 2);
        Intent downloaded = awaitBroadcast("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertEquals(0, count("FileDownloader.broadcast.ERROR"));

        // A cancel with no extras at all cancels whatever the downloader has taken
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 3);
        // The CANCELLED broadcast names the download most recently taken, although that download
        // had already finished.
        assertEquals(url("/web_track.mp3"),
                awaitBroadcast("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aPerActivityCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // Write the per-activity file through the saver
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath("http://127.0.0.1/old.mp3", "/sdcard/old.mp3");
        old.setItemFlag("http://127.0.0.1/old.mp3", true);
        // The saver finds the map it writes through the static registry, under the file name it is
        // given.
        AudioCacheService.registerCacheMap(PER_ACTIVITY, old);
        Intent save = new Intent(app, AudioCacheSaver.class);
        save.putExtra(P + "extra.FILENAME", PER_ACTIVITY);
        run(AudioCacheSaver.class, save);
        // Waits until the saved file has content, because the saver finishes asynchronously.
        await(() -> app.getFileStreamPath(PER_ACTIVITY).length() > 0);
        // Unregistering leaves the file on disk as the only copy of the per-activity cache.
        AudioCacheService.registerCacheMap(PER_ACTIVITY, null);

        AudioCacheService service = startCacheService();
        service.selectFile(SHARED, false);
        // This entry exists only in the shared map, so the checks below show whether the merge
        // keeps it.
        service.cacheMap.setItemState("http://127.0.0.1/new.mp3", CacheItem.CacheState.QUEUED);
        // As the audio screen asks on bind
        Intent merge = new Intent(app, AudioCacheLoader.class);
        merge.putExtra(P + "extra.FILENAME", PER_ACTIVITY);
        merge.putExtra(P + "extra.MERGE_AND_DELETE", true);
        run(AudioCacheLoader.class, merge);
        assertEquals(PER_ACTIVITY, awaitBroadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));

        assertTrue(service.isInCache("http://127.0.0.1/old.mp3"));
        // The flag set with setItemFlag survives the save and load and reads back as
        // arbitraryFile.
        assertTrue(service.getItem("http://127.0.0.1/old.mp3").arbitraryFile);
        assertEquals(CacheItem.CacheState.QUEUED, service.cacheMap.getState("http://127.0.0.1/new.mp3"));
        // The merge fills the shared map in place: the service's map is still the one registered
        // under SHARED.
        assertTrue(service.cacheMap == AudioCacheService.getCacheMap(SHARED));
        assertTrue(AudioCacheService.isMarkedNotFound(service, PER_ACTIVITY));
        // The per-activity file can be deleted later than LOADED is sent, hence the wait.
        await(() -> !app.getFileStreamPath(PER_ACTIVITY).exists());
    }
}
